/*
 * Answers requests for the schemes the kernel handles itself, dispatching on the URI prefix in
 * requestResource. Sinks to ffcpl:/res: and transient: go into two in-memory Stores, whose per-key
 * expiry functions are invalidated when a key is replaced or removed. Representations read from
 * module resources carry the overlay's expiry function for the same path, so a later sink makes
 * them report expired. Conversions needed for sinks and arguments go through the container's
 * Scheduler, and bytes are taken out with KernelTransreptor.toBytes. Exceptions thrown inside the
 * dispatch are wrapped as a DorviTorException that names the URI.
 */
package com.ten60.dorvitor.scheduler;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.urii.IURAccessor;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urii.aspect.VoidAspect;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.layer0.util.GoldenThreadExpiryFunction;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.representation.BooleanAspect;
import org.teldafen.dorvitor.layer1.representation.ByteArrayAspect;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.layer1.representation.MultiRepresentationImpl;
import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.teldafen.dorvitor.layer1.util.CompoundURIdentifier;
import org.teldafen.dorvitor.xml.representation.IAspectDOM;
import org.teldafen.dorvitor.xml.representation.IAspectXDA;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;

/**
 * The schemes the kernel serves itself: ffcpl: and res: (the requesting module's resources, with an
 * in-memory overlay for sinks), file:, jar: and http: (file: also sinks), data:, literal:,
 * transient:, the dorvitor: settings and module lists, and active:serialize,
 * active:attachGoldenThread and active:sls.
 */
class KernelAccessor implements IURAccessor {
   /**
    * Source of the settings, the module list and the Scheduler.
    */
   private Container mContainer;
   /**
    * Sunk ffcpl:/res: content, keyed by the path without its scheme, so ffcpl:/a and res:/a share
    * one entry.
    */
   private Store mOverlay = new Store();
   /**
    * transient: content, keyed by the whole URI.
    */
   private Store mTransient = new Store();

   KernelAccessor(Container aContainer) {
      mContainer = aContainer;
   }

   /**
    * Nothing to set up; the container comes in through the constructor.
    */
   public void init(ModuleDefinition aModule, Container aContainer) {
   }

   public IURRepresentation requestResource(URRequest aRequest) throws DorviTorException {
      String uri = aRequest.getURI().toString();
      try {
         if (uri.startsWith("ffcpl:") || uri.startsWith("res:")) {
            // The path after the first colon, e.g. /a/b.xml, is the key for both the overlay and
            // the module lookups.
            return resource(aRequest, uri.substring(uri.indexOf(':') + 1));
         }
         if (uri.startsWith("transient:")) {
            return store(mTransient, uri, aRequest);
         }
         if (uri.startsWith("data:")) {
            return data(uri);
         }
         if (uri.startsWith("literal:")) {
            // Everything after literal: is the text, e.g. literal:hello gives hello; the request
            // type is not consulted.
            return new MonoRepresentationImpl(new DependencyMeta("text/plain", 1), new StringAspect(uri.substring(8)));
         }
         // http: and https: are read through URLConnection; of these URL schemes, only file:
         // accepts sinks and deletes.
         if (uri.startsWith("file:") || uri.startsWith("jar:") || uri.startsWith("http:") || uri.startsWith("https:")) {
            return url(aRequest, uri);
         }
         if (uri.startsWith("dorvitor:")) {
            return setting(aRequest, uri.substring(9));
         }
         if (uri.startsWith("active:")) {
            // active: URIs are parsed into their type and named arguments before dispatch.
            return service(aRequest, new CompoundURIdentifier(aRequest.getURI()));
         }
      }
      catch (Exception e) {
         // Failures such as I/O or parse errors from any branch are wrapped together with the URI.
         throw DorviTorException.wrap("Request failed", e, uri);
      }
      // Reached only when no prefix matched, e.g. mailto:x, because every branch above returns or
      // throws.
      throw new DorviTorException("No endpoint", "no module or kernel scheme serves " + uri, uri);
   }

   /** ffcpl:/res: the overlay first, then the resource of the requesting module or of a module it serves */
   private IURRepresentation resource(URRequest aRequest, String aPath) throws Exception {
      // && binds tighter than ||, so sinks and deletes always go to the overlay, and sources and
      // exists checks go there too once the path has been sunk. Overlay content therefore hides a
      // module's own file.
      if (aRequest.getType() != URRequest.RQT_SOURCE && aRequest.getType() != URRequest.RQT_EXISTS
              || mOverlay.contains(aPath)) {
         return store(mOverlay, aPath, aRequest);
      }
      // the requesting module's own folder first, then those of the modules that issued the
      // requests it answers, then the class path
      URL url = null;
      // Stops at the first module context that has the path; contexts that are not modules are
      // skipped.
      for (URRequest r = aRequest; url == null && r != null; r = r.getParent()) {
         url = r.getContext() instanceof ModuleDefinition ? ((ModuleDefinition) r.getContext()).getResource(aPath) : null;
      }
      // The class path lookup drops the leading /, e.g. /a/b.xml is looked up as a/b.xml.
      url = url != null ? url : ModuleDefinition.class.getClassLoader().getResource(aPath.substring(1));
      if (aRequest.getType() == URRequest.RQT_EXISTS) {
         // exists never throws for a missing resource; it answers false.
         return bool(url != null);
      }
      if (url == null) {
         throw new DorviTorException("Resource not found", "no resource " + aPath, aRequest.toString());
      }
      // expires when a sink later replaces this path in the overlay
      IURRepresentation rep = read(url);
      ((DependencyMeta) rep.getMeta()).setExpiry(mOverlay.thread(aPath));
      return rep;
   }

   private IURRepresentation url(URRequest aRequest, String aURI) throws Exception {
      // Only file: URIs become a File; toURI throws for illegal characters, such as an unescaped
      // space.
      File file = aURI.startsWith("file:") ? new File(new URL(aURI).toURI()) : null;
      switch (aRequest.getType()) {
         case URRequest.RQT_SINK:
            if (file == null) {
               throw new DorviTorException("Unsupported request type", "only file: can be sunk", aURI);
            }
            // Missing parent folders are created, so a sink to file:/tmp/new/dir/x.txt succeeds.
            file.getAbsoluteFile().getParentFile().mkdirs();
            // The sunk value is the request's primary argument, turned into bytes.
            Files.write(file.toPath(), bytes(aRequest, primary(aRequest)));
            return VoidAspect.create();
         case URRequest.RQT_EXISTS:
            if (file != null) {
               return bool(file.exists());
            }
            // For jar:, http: and https:, exists opens the URL and answers true only if that
            // succeeds; any error, such as an HTTP 404 or a missing jar entry, answers false.
            try (InputStream is = new URL(aURI).openStream()) {
               return bool(true);
            }
            catch (Exception e) {
               return bool(false);
            }
         case URRequest.RQT_DELETE:
            // False for any scheme other than file:, and false when File.delete fails, e.g. on a
            // non-empty folder.
            return bool(file != null && file.delete());
         default:
            try {
               // Source and any other request type read the URL.
               return read(new URL(aURI));
            }
            catch (FileNotFoundException e) {
               // FileNotFoundException, raised for a missing file or an HTTP 404, becomes a
               // not-found error; other I/O errors reach the wrapper in requestResource.
               throw new DorviTorException("Resource not found", "no resource " + aURI, aURI);
            }
      }
   }

   private static IURRepresentation read(URL aURL) throws Exception {
      URLConnection c = aURL.openConnection();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try (InputStream is = c.getInputStream()) {
         is.transferTo(baos);
      }
      // HTTP uses the server's Content-Type header, and other schemes guess from the file
      // extension, e.g. .txt gives text/plain; content/unknown is used when neither yields a type.
      String mime = aURL.getProtocol().startsWith("http") ? c.getContentType() : URLConnection.guessContentTypeFromName(aURL.getPath());
      return new MonoRepresentationImpl(new DependencyMeta(mime != null ? mime : "content/unknown", 1), new ByteArrayAspect(baos));
   }

   /** data:[mime][;base64],data */
   private static IURRepresentation data(String aURI) throws Exception {
      // The head lies between data: and the first comma, e.g. data:text/plain;base64,XXXX gives
      // the head text/plain;base64, so base64 is true and the type is text/plain.
      int comma = aURI.indexOf(',');
      String head = aURI.substring(5, comma);
      boolean base64 = head.endsWith(";base64");
      String mime = base64 ? head.substring(0, head.length() - 7) : head;
      String body = aURI.substring(comma + 1);
      byte[] data = base64 ? Base64.getDecoder().decode(body)
              : URLDecoder.decode(body.replace("+", "%2B"), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(data);
      // An empty head, as in data:,hi, means text/plain; a charset parameter stays part of the
      // type, e.g. text/plain;charset=utf-8.
      return new MonoRepresentationImpl(new DependencyMeta(mime.length() > 0 ? mime : "text/plain", 1), new ByteArrayAspect(baos));
   }

   private IURRepresentation setting(URRequest aRequest, String aName) throws Exception {
      boolean sink = aRequest.getType() == URRequest.RQT_SINK;
      // Only these three names map to install files; any other name is one of the computed
      // settings below.
      String file = aName.equals("config") ? "config.xml" : aName.equals("module-list") ? "module-list.xml"
              : aName.equals("bootloader") ? "bootloader.txt" : null;
      if (file != null && sink && !file.equals("config.xml")) {
         // A sink to module-list or bootloader overwrites the install file; boot reads
         // module-list.xml only while it runs.
         mContainer.writeSetting(file, bytes(aRequest, primary(aRequest)));
         return VoidAspect.create();
      }
      if (file != null) {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // Falls back to the kernel's default when the install folder has no such file.
         baos.write(mContainer.readSetting(file));
         return new MonoRepresentationImpl(new DependencyMeta(file.endsWith(".xml") ? "text/xml" : "text/plain", 1),
                 new ByteArrayAspect(baos));
      }
      if (aName.equals("module")) {
         // Lists the loaded modules in load order, with identity, version and source each escaped.
         StringBuilder sb = new StringBuilder("<modules>");
         for (Iterator i = mContainer.getModules().iterator(); i.hasNext(); ) {
            ModuleDefinition m = (ModuleDefinition) i.next();
            sb.append("<module><identity><uri>").append(XMLUtils.escape(m.getIdentifier().toString())).append("</uri><version>")
                    .append(XMLUtils.escape(m.getVersion().toString())).append("</version></identity><info><source>")
                    .append(XMLUtils.escape(m.getSource())).append("</source></info></module>");
         }
         return new MonoRepresentationImpl(new DependencyMeta("text/xml", 1), new StringAspect(sb.append("</modules>").toString()));
      }
      if (aName.startsWith("/config/")) {
         DOMXDA config = new DOMXDA(XMLUtils.getInstance().parse(new ByteArrayInputStream(mContainer.readSetting("config.xml"))));
         // The rest names one element under /system in config.xml, e.g. dorvitor:/config/port
         // reads /system/port.
         String name = aName.substring(8);
         // The pattern allows no /, so the name cannot add path steps; a name that fails it, or
         // one for which isTrue is false, answers void instead of an error.
         if (!name.matches("[A-Za-z_][A-Za-z0-9_.-]*") || !config.isTrue("/system/" + name)) {
            return VoidAspect.create();
         }
         return new MonoRepresentationImpl(new DependencyMeta("text/plain", 1), new StringAspect(config.getText("/system/" + name, true)));
      }
      throw new DorviTorException("No endpoint", "no kernel setting dorvitor:" + aName, aRequest.toString());
   }

   private IURRepresentation service(URRequest aRequest, CompoundURIdentifier aURI) throws Exception {
      String type = aURI.getActiveType();
      // The operand is fetched as DOM; the optional operator, if given, is read as XDA, and its
      // /serialize/indent decides the indentation.
      if (type.equals("serialize")) {
         Document document = ((IAspectDOM) argument(aRequest, aURI, "operand", IAspectDOM.class)).getReadOnlyDocument();
         boolean indent = aURI.getArg("operator") != null
                 && ((IAspectXDA) argument(aRequest, aURI, "operator",
                 IAspectXDA.class)).getXDA().isTrue("/serialize/indent");
         StringWriter sw = new StringWriter();
         XMLUtils.serialize(document, sw, indent);
         return new MonoRepresentationImpl(new DependencyMeta("text/xml", 4), new StringAspect(sw.toString()));
      }
      if (type.equals("attachGoldenThread")) {
         // Accepted and answered with void; this branch does nothing else.
         return VoidAspect.create();
      }
      if (type.equals("sls")) {
         // space must equal a module identifier, and version, when given, its version; the first
         // match in load order is listed.
         String space = aURI.getArg("space");
         String version = aURI.getArg("version");
         for (Iterator i = mContainer.getModules().iterator(); i.hasNext(); ) {
            ModuleDefinition m = (ModuleDefinition) i.next();
            if (m.getIdentifier().equals(space) && (version == null || m.getVersion().equals(version))) {
               return listing(m);
            }
         }
         throw new DorviTorException("Space not found", "no module " + space + " " + version, aRequest.toString());
      }
      throw new DorviTorException("No endpoint", "no kernel service active:" + type, aRequest.toString());
   }

   /** <sls><dir id="res:/a/"><res id="res:/a/x"/></dir></sls> */
   private static IURRepresentation listing(ModuleDefinition aModule) throws Exception {
      // Gives one dir element per folder and one res element per file, both in sorted order, each
      // path prefixed with res:.
      StringBuilder sb = new StringBuilder("<sls>");
      Map dirs = aModule.listResources();
      for (Iterator i = dirs.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry e = (Map.Entry) i.next();
         sb.append("<dir id=\"res:").append(XMLUtils.escape((String) e.getKey())).append("\">");
         for (Iterator j = ((Set) e.getValue()).iterator(); j.hasNext(); ) {
            sb.append("<res id=\"res:").append(XMLUtils.escape((String) j.next())).append("\"/>");
         }
         sb.append("</dir>");
      }
      return new MonoRepresentationImpl(new DependencyMeta("text/xml", 8), new StringAspect(sb.append("</sls>").toString()));
   }

   /** the argument aName of an active URI as aClass, by value when the request holds it */
   private Object argument(URRequest aRequest, CompoundURIdentifier aURI, String aName, Class aClass) throws DorviTorException {
      String uri = aURI.getArg(aName);
      // An argument passed by value is found in the request under its URI. Only when it is missing
      // is the URI sourced, as a child of this request with the same session, context and working
      // URI, asking for aClass.
      IURRepresentation rep = aRequest.getArg(new URIdentifier(uri));
      if (rep == null) {
         URRequest r = new URRequest(new URIdentifier(uri), null, aRequest.getSession(), aRequest.getContext(),
                 URRequest.RQT_SOURCE, aRequest.getCWU(), aRequest, aClass);
         rep = scheduler().requestSynch(r).getResource();
      }
      // The scheduler converts only when the aspect is missing.
      return (rep.hasAspect(aClass) ? rep : scheduler().transrept(rep, aClass, aRequest)).getAspect(aClass);
   }

   private Scheduler scheduler() {
      return (Scheduler) mContainer.getComponent(Scheduler.URI);
   }

   private static IURRepresentation primary(URRequest aRequest) {
      // The value to sink or convert travels as the request's argument under the system URI.
      return aRequest.getArg(new URIdentifier(INKFRequestReadOnly.URI_SYSTEM));
   }

   private byte[] bytes(URRequest aRequest, IURRepresentation aRep) throws Exception {
      // When no binary stream aspect is present, the scheduler provides one before the bytes are
      // taken out.
      return KernelTransreptor.toBytes(aRep.hasAspect(IAspectBinaryStream.class) ? aRep
              : scheduler().transrept(aRep, IAspectBinaryStream.class, aRequest));
   }

   private static IURRepresentation bool(boolean aValue) {
      return new MonoRepresentationImpl(new DependencyMeta("application/boolean", 1), new BooleanAspect(aValue));
   }

   /** source, sink, exists and delete on an in-memory store; a replaced entry reports expired */
   private IURRepresentation store(Store aStore, String aKey, URRequest aRequest) throws DorviTorException {
      switch (aRequest.getType()) {
         case URRequest.RQT_SINK:
            // Stores the primary argument under aKey as a copy of its aspects with a fresh expiry
            // function.
            aStore.put(aKey, primary(aRequest));
            return VoidAspect.create();
         case URRequest.RQT_EXISTS:
            return bool(aStore.contains(aKey));
         case URRequest.RQT_DELETE:
            // True only if something was stored at aKey.
            return bool(aStore.remove(aKey));
         default:
            IURRepresentation rep = aStore.get(aKey);
            if (rep == null) {
               // A key that was never sunk, or has since been deleted, is not found.
               throw new DorviTorException("Resource not found", "nothing stored at " + aKey, aRequest.toString());
            }
            return rep;
      }
   }

   private static class Store {
      /**
       * Concurrent maps let contains and get run unsynchronized alongside the synchronized
       * writers.
       */
      private Map mEntries = new ConcurrentHashMap();
      /**
       * One expiry function per key; thread() may create one before anything is stored there.
       */
      private Map mThreads = new ConcurrentHashMap();

      boolean contains(String aKey) {
         return mEntries.containsKey(aKey);
      }

      IURRepresentation get(String aKey) {
         return (IURRepresentation) mEntries.get(aKey);
      }

      synchronized void put(String aKey, IURRepresentation aRep) {
         GoldenThreadExpiryFunction thread = new GoldenThreadExpiryFunction(aKey);
         // The new meta keeps only the MIME type of the value being stored.
         DependencyMeta meta = new DependencyMeta(aRep.getMeta().getMimeType(), 1);
         meta.setExpiry(thread);
         MultiRepresentationImpl stored = new MultiRepresentationImpl(meta, 1);
         stored.addAspectsOf(aRep);
         // The previous function, including one handed out by thread() to resource reads, is
         // invalidated before the new value goes in, so earlier reads report expired.
         invalidate(aKey);
         mEntries.put(aKey, stored);
         mThreads.put(aKey, thread);
      }

      synchronized GoldenThreadExpiryFunction thread(String aKey) {
         if (!mThreads.containsKey(aKey)) {
            // Created on first use, so reads of a path that was never sunk can still be expired by
            // a later put.
            mThreads.put(aKey, new GoldenThreadExpiryFunction(aKey));
         }
         return (GoldenThreadExpiryFunction) mThreads.get(aKey);
      }

      synchronized boolean remove(String aKey) {
         invalidate(aKey);
         // Dropped after invalidation, so the next thread() or put starts a new function.
         mThreads.remove(aKey);
         return mEntries.remove(aKey) != null;
      }

      private void invalidate(String aKey) {
         GoldenThreadExpiryFunction old = (GoldenThreadExpiryFunction) mThreads.get(aKey);
         if (old != null) {
            old.invalidate();
         }
      }
   }
}
