/*
 * Describes one loaded module and acts as the requestor context and space identity for requests
 * made within it. The constructor resolves the location to a base URL string and a class loader,
 * reads module.xml from that base, then creates and initializes accessors, transreptors,
 * fragmentors and transports in document order, and finally loads optional message texts.
 * getAccessorFor matches URIs against the mapping patterns in declaration order. getResource and
 * listResources look only inside the module's own folder or jar; class-path modules go through the
 * kernel's class loader. The getters return the lists built in the constructor directly.
 */
package com.ten60.dorvitor.module;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.urii.IURAccessor;
import com.ten60.dorvitor.urii.IURTransreptor;
import com.ten60.dorvitor.urii.fragment.IFragmentor;
import com.ten60.dorvitor.urrequest.IRequestorContext;
import com.ten60.dorvitor.util.DorviTorException;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.dorvitor.urii.ISpaceWithIdentity;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransportImpl;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnlyIterator;

/**
 * A loaded module: a jar, a folder, or a folder of the kernel's class path (a relative location),
 * holding a module.xml with its identity, its mapping of URI patterns to accessor classes and its
 * transreptors, fragmentors and transports. Its resources are found below its own folder first.
 */
public class ModuleDefinition implements IRequestorContext, ISpaceWithIdentity {
   /**
    * Base URL string ending in / or !/, to which module.xml and resource paths are appended.
    */
   private String mSource;
   /**
    * True when the location had no scheme; resource lookups then go through the kernel class
    * loader using mRelative.
    */
   private boolean mOnClassPath;
   /**
    * The location as given for a class-path module; module.xml is appended to it directly, so it
    * should end in /. Stays null for URL locations.
    */
   private String mRelative;
   /**
    * The kernel's own loader for class-path modules; otherwise a URLClassLoader over the location,
    * with the kernel loader as parent.
    */
   private ClassLoader mClassLoader;
   private String mIdentifier;
   private String mVersion;
   /**
    * Parallel with mAccessors: the pattern at index i selects the accessor at index i.
    */
   private List mPatterns = new ArrayList();
   private List mAccessors = new ArrayList();
   private List mTransreptors = new ArrayList();
   private List mFragmentors = new ArrayList();
   private List mTransports = new ArrayList();
   private Properties mMessages = new Properties();

   public ModuleDefinition(String aLocation, Container aContainer) throws Exception {
      ClassLoader kernel = ModuleDefinition.class.getClassLoader();
      // A location counts as a URL when it starts with a scheme (a letter, then letters, digits,
      // +, . or -, then a colon), e.g. file:/m/x.jar; a location such as modules/x/ has none and
      // is looked up on the class path.
      if (!aLocation.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
         // Only the first module.xml the kernel loader finds under that folder becomes the base.
         URL root = kernel.getResource(aLocation + "module.xml");
         if (root == null) {
            throw new DorviTorException("Module not found", "no module.xml in class path folder " + aLocation, aLocation);
         }
         // Drops the trailing module.xml, e.g. jar:file:/k.jar!/modules/x/module.xml gives
         // jar:file:/k.jar!/modules/x/.
         mSource = root.toString().substring(0, root.toString().length() - "module.xml".length());
         mOnClassPath = true;
         mClassLoader = kernel;
         mRelative = aLocation;
      }
      else {
         // Parsed first, so a malformed URL fails the constructor before any class loader is made.
         URL location = new URL(aLocation);
         // A .jar location becomes a jar URL, e.g. file:/m/x.jar gives jar:file:/m/x.jar!/; any
         // other location gets a trailing / if it lacks one.
         mSource = aLocation.endsWith(".jar") ? "jar:" + aLocation + "!/" : aLocation.endsWith("/") ? aLocation : aLocation + "/";
         mClassLoader = new URLClassLoader(new URL[]{location}, kernel);
      }
      DOMXDA def;
      // Both branches read module.xml from the base computed above, and the stream is closed after
      // parsing.
      try (InputStream is = new URL(mSource + "module.xml").openStream()) {
         def = new DOMXDA(XMLUtils.getInstance().parse(is));
      }
      // Kept as strings; toString shows them as "uri version", and KernelAccessor compares them
      // with equals.
      mIdentifier = def.getText("/module/identity/uri", true);
      mVersion = def.getText("/module/identity/version", true);
      IXDAReadOnlyIterator i = def.readOnlyIterator("/module/mapping/ura");
      while (i.hasNext()) {
         i.next();
         // The match text is compiled as it stands; an invalid pattern throws and fails the whole
         // module.
         mPatterns.add(Pattern.compile(i.getText("match", true)));
         IURAccessor accessor = (IURAccessor) create(i.getText("class", true));
         // Each component is initialized right after it is created, before the next one is
         // created. Any exception ends construction, so boot gets no ModuleDefinition for the
         // module.
         accessor.init(this, aContainer);
         mAccessors.add(accessor);
      }
      for (i = def.readOnlyIterator("/module/transreptors/transreptor"); i.hasNext(); ) {
         i.next();
         IURTransreptor t = (IURTransreptor) create(i.getText(".", true));
         t.init(this, aContainer);
         mTransreptors.add(t);
      }
      for (i = def.readOnlyIterator("/module/fragmentors/fragmentor"); i.hasNext(); ) {
         i.next();
         IFragmentor f = (IFragmentor) create(i.getText(".", true));
         f.init(this, aContainer);
         mFragmentors.add(f);
      }
      for (i = def.readOnlyIterator("/module/transports/transport"); i.hasNext(); ) {
         i.next();
         NKFTransportImpl t = (NKFTransportImpl) create(i.getText(".", true));
         t.init(this, aContainer);
         mTransports.add(t);
      }
      // getResource strips the leading /, so this looks for messages.properties at the module's
      // root; a module without one keeps an empty message set.
      URL messages = getResource("/messages.properties");
      if (messages != null) {
         try (InputStream is = messages.openStream()) {
            mMessages.load(is);
         }
      }
   }

   private Object create(String aClassName) throws Exception {
      // Needs a no-argument constructor; the class is loaded and initialized through the module's
      // own loader.
      return Class.forName(aClassName, true, mClassLoader).getDeclaredConstructor().newInstance();
   }

   /** the accessor of the first mapping whose pattern matches the whole URI, or null */
   public IURAccessor getAccessorFor(String aURI) {
      // For example, the pattern ffcpl:/x/.* matches ffcpl:/x/a but not ffcpl:/x.
      for (int i = 0; i < mPatterns.size(); i++) {
         if (((Pattern) mPatterns.get(i)).matcher(aURI).matches()) {
            return (IURAccessor) mAccessors.get(i);
         }
      }
      return null;
   }

   public List getTransreptors() {
      return mTransreptors;
   }

   public List getFragmentors() {
      return mFragmentors;
   }

   public List getTransports() {
      return mTransports;
   }

   public ClassLoader getClassLoader() {
      return mClassLoader;
   }

   public Object getIdentifier() {
      return mIdentifier;
   }

   public Object getVersion() {
      return mVersion;
   }

   /** where the module is: the folder or jar (jar:...!/) holding its module.xml */
   public String getSource() {
      return mSource;
   }

   /** the text of the message aId in the module's messages.properties, or null */
   public String getMessage(String aId) {
      return mMessages.getProperty(aId);
   }

   /** the module's resource at aPath (/a/b) below its own folder */
   public URL getResource(String aPath) {
      if (mOnClassPath) {
         // aPath must start with /, which is dropped before appending, e.g. /a/b under modules/x/
         // asks for modules/x/a/b.
         return mClassLoader.getResource(mRelative + aPath.substring(1));
      }
      try {
         // Opening and then closing a stream is the existence test for folder and jar URLs; any
         // failure, including a missing entry, gives null.
         URL url = new URL(mSource + aPath.substring(1));
         url.openStream().close();
         return url;
      }
      catch (Exception e) {
         return null;
      }
   }

   /** the module's own resources, folder (/a/) to the paths in it */
   public Map listResources() throws Exception {
      Map result = new TreeMap();
      // A class-path module can span several roots, such as the same folder in more than one jar
      // or directory; entries from all of them are merged into one map.
      List roots = mOnClassPath ? Collections.list(mClassLoader.getResources(mRelative))
              : Collections.singletonList(new URL(mSource));
      for (int r = 0; r < roots.size(); r++) {
         URL root = (URL) roots.get(r);
         if (root.getProtocol().equals("jar")) {
            JarURLConnection c = (JarURLConnection) root.openConnection();
            // For a jar root the entry name is the folder inside the jar, e.g. modules/x/; a bare
            // jar root has none, so every entry is listed.
            String prefix = c.getEntryName() == null ? "" : c.getEntryName();
            try (JarFile jar = c.getJarFile()) {
               for (Enumeration e = jar.entries(); e.hasMoreElements(); ) {
                  JarEntry entry = (JarEntry) e.nextElement();
                  if (entry.getName().startsWith(prefix)) {
                     // Entries become paths relative to the module folder; the folder's own entry
                     // becomes /, which add records as a folder key.
                     add(result, "/" + entry.getName().substring(prefix.length()));
                  }
               }
            }
         }
         else {
            // Any root that is not a jar is taken as a local file: folder.
            walk(new File(URI.create(root.toString())), "/", result);
         }
      }
      return result;
   }

   private static void walk(File aDir, String aPath, Map aResult) {
      // listFiles gives null for a non-folder or an unreadable folder, which the loop guard
      // tolerates; the folder itself is still recorded.
      File[] files = aDir.listFiles();
      add(aResult, aPath);
      for (int i = 0; files != null && i < files.length; i++) {
         if (files[i].isDirectory()) {
            walk(files[i], aPath + files[i].getName() + "/", aResult);
         }
         else {
            add(aResult, aPath + files[i].getName());
         }
      }
   }

   private static void add(Map aResult, String aPath) {
      // The key is everything up to and including the last /, e.g. /a/b.txt goes under /a/, and
      // /a/c/ registers /a/c/ with an empty set.
      String dir = aPath.substring(0, aPath.lastIndexOf('/') + 1);
      if (!aResult.containsKey(dir)) {
         aResult.put(dir, new TreeSet());
      }
      // Folder paths only create their key, while files join their folder's set; the TreeMap and
      // TreeSet keep keys and members sorted.
      if (!aPath.endsWith("/")) {
         ((TreeSet) aResult.get(dir)).add(aPath);
      }
   }

   public String toString() {
      return mIdentifier + " " + mVersion;
   }
}
