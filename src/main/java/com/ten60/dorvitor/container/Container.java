/*
 * Boots a kernel from an install folder and then drives it with typed commands. The constructor
 * fixes the absolute install folder and creates the one Scheduler that getComponent hands out.
 * boot reads module-list.xml through readSetting and builds a ModuleDefinition for each listed
 * location, and startTransports and stopTransports walk those modules' transports. execute turns
 * one command line into source, sink, exists or delete calls on a fresh helper and renders the
 * result as text, converting it through the scheduler when needed. main runs boot,
 * startTransports, the read loop and stopTransports, in that order.
 */
package com.ten60.dorvitor.container;

import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urii.aspect.IAspectString;
import com.ten60.dorvitor.urii.aspect.VoidAspect;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;
import com.ten60.dorvitor.util.SysLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.teldafen.dorvitor.layer1.nkf.impl.NKFComponentHelperImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransportImpl;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnlyIterator;

/**
 * The kernel: boots from an install folder (config.xml and module-list.xml there, defaults from the
 * kernel when absent), loads each listed module, starts their transports and runs typed commands:
 * source URI, sink URI FROM-URI, exists URI, delete URI.
 */
public class Container {
   /**
    * Absolute form of the folder given to the constructor; settings are read from and written
    * below it, and getBasePathURI reports it as a file URI.
    */
   private File mInstall;
   /**
    * The single Scheduler, built with this container; getComponent returns it only for
    * Scheduler.URI.
    */
   private Scheduler mScheduler;
   /**
    * ModuleDefinition objects in the order boot loaded them; startTransports, stopTransports and
    * getTransreptors walk it in that order, and getModules returns the list itself.
    */
   private List mModules = new ArrayList();

   public Container(File aInstallFolder) {
      mInstall = aInstallFolder.getAbsoluteFile();
      mScheduler = new Scheduler(this);
   }

   /** Loads every module of the module list; one that fails to load is logged and left out. */
   public void boot() throws Exception {
      // Creates the install folder if it is missing, so that later writeSetting calls have a
      // folder to write into.
      mInstall.mkdirs();
      // A missing or unparsable module list makes boot throw before any module is loaded.
      DOMXDA list = new DOMXDA(XMLUtils.getInstance().parse(new ByteArrayInputStream(readSetting("module-list.xml"))));
      for (IXDAReadOnlyIterator i = list.readOnlyIterator("/modules/module"); i.hasNext(); ) {
         i.next();
         // The text of each module element is its location, either a URL with a scheme or a class
         // path folder, as ModuleDefinition decides.
         String location = i.getText(".", true);
         try {
            mModules.add(new ModuleDefinition(location, this));
         }
         catch (Exception e) {
            SysLogger.log(1, this, "failed to load module " + location + ": " + e);
         }
      }
   }

   /** the install folder's file aName, else the kernel's default of it */
   public byte[] readSetting(String aName) throws IOException {
      File f = new File(mInstall, aName);
      if (f.exists()) {
         return Files.readAllBytes(f.toPath());
      }
      // An install-folder file shadows the default of the same name; the default is looked up
      // relative to the Container class's package, since aName has no leading slash.
      try (InputStream is = Container.class.getResourceAsStream(aName)) {
         if (is == null) {
            // Neither an install file nor a default exists, so callers such as boot see an
            // IOException.
            throw new IOException("no setting " + aName);
         }
         return is.readAllBytes();
      }
   }

   public void writeSetting(String aName, byte[] aData) throws IOException {
      // Replaces any existing file in the install folder, so readSetting returns these bytes from
      // now on instead of the default.
      Files.write(new File(mInstall, aName).toPath(), aData);
   }

   /**
    * Starts transports in module load order, then in each module's declaration order.
    */
   public void startTransports() {
      for (int i = 0; i < mModules.size(); i++) {
         List transports = ((ModuleDefinition) mModules.get(i)).getTransports();
         for (int j = 0; j < transports.size(); j++) {
            try {
               ((NKFTransportImpl) transports.get(j)).start();
            }
            catch (Exception e) {
               SysLogger.log(1, this, "failed to start transport: " + e);
            }
         }
      }
   }

   /**
    * Same order and the same per-transport failure handling as startTransports.
    */
   public void stopTransports() {
      for (int i = 0; i < mModules.size(); i++) {
         List transports = ((ModuleDefinition) mModules.get(i)).getTransports();
         for (int j = 0; j < transports.size(); j++) {
            try {
               ((NKFTransportImpl) transports.get(j)).stop();
            }
            catch (Exception e) {
               SysLogger.log(1, this, "failed to stop transport: " + e);
            }
         }
      }
   }

   public Object getComponent(URIdentifier aURI) {
      // Only the scheduler is served; any other URI answers null, so callers that cast the result
      // must pass Scheduler.URI.
      return Scheduler.URI.equals(aURI) ? mScheduler : null;
   }

   public String getBasePathURI() {
      // File.toURI adds a trailing slash for an existing folder, e.g. file:/opt/k/install/.
      return mInstall.toURI().toString();
   }

   public List getModules() {
      return mModules;
   }

   /** a new list of every module's transreptors, in load order */
   public List getTransreptors() {
      List result = new ArrayList();
      for (int i = 0; i < mModules.size(); i++) {
         result.addAll(((ModuleDefinition) mModules.get(i)).getTransreptors());
      }
      return result;
   }

   public boolean inDebug() {
      // Read from the JVM system property dorvitor.debug on every call, so -Ddorvitor.debug=true
      // turns it on; any other value, or no value, gives false.
      return Boolean.getBoolean("dorvitor.debug");
   }

   /** a helper issuing requests from outside any module, relative URIs against the current folder */
   public NKFHelperImpl createHelper() {
      // A new root request is built on each call, from the working folder as new File("") resolves
      // it at that moment.
      URRequest root = new URRequest(new URIdentifier("console:"), null, null, null, URRequest.RQT_SOURCE,
              new URIdentifier(new File("").getAbsoluteFile().toURI().toString()), null, null);
      return new NKFComponentHelperImpl(this, null, mScheduler, root);
   }

   /** Runs one typed command and answers what it prints. */
   public String execute(String aLine) {
      // Splits on runs of whitespace after trimming, e.g. "  sink file:/tmp/a  literal:x " gives
      // [sink, file:/tmp/a, literal:x]; an empty line gives [""], which falls through to the usage
      // text.
      String[] words = aLine.trim().split("\\s+");
      // A new helper for each command, so no two commands share a root request.
      NKFHelperImpl helper = createHelper();
      try {
         // The word count must match exactly; source with an extra word falls through to the usage
         // text.
         if (words[0].equals("source") && words.length == 2) {
            return render(helper, helper.source(words[1]));
         }
         if (words[0].equals("sink") && words.length == 3) {
            // FROM-URI is sourced first and its representation is sunk to URI, e.g. sink URI
            // literal:hi sinks the text hi.
            helper.sink(words[1], helper.source(words[2]));
            return "ok";
         }
         if (words[0].equals("exists") && words.length == 2) {
            return Boolean.toString(helper.exists(words[1]));
         }
         if (words[0].equals("delete") && words.length == 2) {
            return Boolean.toString(helper.delete(words[1]));
         }
         return "usage: source URI | sink URI FROM-URI | exists URI | delete URI";
      }
      catch (DorviTorException e) {
         // Failures come back as text, so one failing command never ends the read loop in main.
         return "ERROR " + e;
      }
      catch (RuntimeException | Error e) {
         return "ERROR " + e;
      }
   }

   private static String render(NKFHelperImpl aHelper, IURRepresentation aRep) throws DorviTorException {
      // A void result, such as a sink's, prints as (void) and is not converted.
      if (aRep.hasAspect(VoidAspect.class)) {
         return "(void)";
      }
      if (!aRep.hasAspect(IAspectString.class)) {
         // Any other form is converted to IAspectString by the scheduler, on behalf of the
         // helper's kernel request.
         aRep = ((Scheduler) aHelper.getKernel().getComponent(Scheduler.URI)).transrept(aRep, IAspectString.class,
                 aHelper.getThisKernelRequest());
      }
      return ((IAspectString) aRep.getAspect(IAspectString.class)).getString();
   }

   /**
    * Boots from the install folder (first argument, else ./install), starts the transports and runs
    * the commands read from standard input until it ends.
    */
   public static void main(String[] aArgs) throws Exception {
      Container container = new Container(new File(aArgs.length > 0 ? aArgs[0] : "install"));
      container.boot();
      container.startTransports();
      PrintStream out = System.out;
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      // Reads until standard input ends; blank lines are skipped and print nothing.
      while ((line = in.readLine()) != null) {
         if (line.trim().length() > 0) {
            out.println(container.execute(line));
         }
      }
      // Reached only when input ends; System.exit then ends the JVM whatever threads are still
      // running.
      container.stopTransports();
      System.exit(0);
   }
}
