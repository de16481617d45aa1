/*
 * Installs, upgrades and records extension modules for the running system. `source` reads a
 * dependency document (operand), the deployed-module list (param) and an operator flag. It first
 * backs up the deployed list, then downloads every selected, available and upgrade module while a
 * side thread keeps issuing small requests. It then updates each fulcrum's `module.xml` with
 * imports for the selected applications and bumps its version. It writes the new deployed list to
 * `dorvitor:module-list` and returns a rollback state that has been threaded through every backup
 * request. `download` saves each module under a free file name, may expand it, and records it in
 * the deployed list; `serializeIndented` turns a DOM into an indented stored resource.
 */
package org.teldafen.dorvitor.ext_install.installer.add;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.util.DorviTorException;
import com.ten60.dorvitor.util.SysLogger;
import com.ten60.dorvitor.util.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.teldafen.dorvitor.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.teldafen.dorvitor.layer1.util.CompoundURIdentifier;
import org.teldafen.dorvitor.layer1.util.Utils;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAHelperExtra;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnlyIterator;

public class PerformInstallAccessor extends XAccessor {
  /**
   * Issues a trivial request every two seconds until stopped.
   */
  private static class PollToAvoidDeadlockThread extends Thread {
    private XAHelper mHelper;
    /**
     * Volatile so the flag set by the request thread is seen by this worker without further
     * locking.
     */
    private volatile boolean mStopped;
    private IURRepresentation mRep;

    public PollToAvoidDeadlockThread(XAHelper aHelper) {
      mStopped = false;
      mHelper = aHelper;
    }

    public void setStopped() {
      mStopped = true;
    }

    /**
     * Checks the flag both after the sleep and before the request, so no request is issued once
     * stopping has been requested during the two-second wait.
     */
    public void run() {
      while (!mStopped) {
        try {
          Thread.sleep(2000);
        }
        catch (InterruptedException e) {
          // ignored; keep polling
        }

        if (!mStopped) {
          try {
            // The result is only kept in a field; each request goes through the same helper that
            // the install is using.
            mRep = mHelper.getResource(URI.create("data:text/plain,0"), IURAspect.class);
          }
          catch (DorviTorException e) {
            // nothing we can do.
          }
        }
      }
    }
  }

  public PerformInstallAccessor() {
    super();
    // Declares the four arguments that `source` reads: dependency document, deployed list,
    // operator flags and stats.
    declareArgument("operand", true, false);
    declareArgument("param", true, false);
    declareArgument("operator", true, false);
    declareArgument("stats", true, false);
  }

  protected IURRepresentation source(XAHelper aHelper) throws Exception {
    IXDAReadOnly depend = aHelper.getOperand().getXDA();
    IXDAReadOnly operator = aHelper.getOperator().getXDA();
    // Writable copy of the deployed-module list; `download` appends and renames entries in it, and
    // it is serialized and stored only after all modules and fulcrums are handled.
    DOMXDA deployed = new DOMXDA(aHelper.getParameter().getReadOnlyDocument(), true);
    IXDAReadOnly system = aHelper.getXResource(URI.create("dorvitor:config")).getXDA();
    IXDAReadOnly modules = aHelper.getXResource(URI.create("dorvitor:module")).getXDA();

    // build path to which modules are downloaded
    String downloadPath = system.getText("/system/modules", true);
    // The `/system/modules` setting is resolved against the container's base path, so a relative
    // setting lands inside the installation; the directory is created if missing.
    URI destDirURI = URI.create(getContainer().getBasePathURI()).resolve(downloadPath);
    File destDir = new File(destDirURI);
    if (!destDir.exists()) {
      destDir.mkdirs();
    }

    URI statsURI = aHelper.getURI("stats");
    // Fetched here and passed in the value map under its own URI, so the backup request resolves
    // `stats` to this representation.
    IURRepresentation stats = aHelper.getResource(statsURI, IURAspect.class);

    // back up the list of deployed modules
    URI uri = URI.create("active:dpml" + "+" + "operand@" + "ffcpl:"
        + "/org/teldafen/dorvitor/ext_install/installer/rollback/backupDeployedModules.idoc" + "+stats@" + statsURI.toString());

    // parameters for resulting URI
    Map values = new HashMap();
    values.put(statsURI, stats);

    // request it
    IURRepresentation rollbackState = ((XAHelperExtra) aHelper).requestResourceWithValues(uri, IXAspect.class, values);

    // selected modules
    boolean installSelected = operator.isTrue("/performInstall/installSelected");
    // keep polling while the downloads run
    PollToAvoidDeadlockThread t = new PollToAvoidDeadlockThread(aHelper);
    t.start();
    IXDAReadOnlyIterator i;
    try {
      i = depend.readOnlyIterator("//dependencies/selected/modules/module");
      while (i.hasNext()) {
        i.next();
        download(i, installSelected, destDir, deployed, modules, aHelper);
      }
      // available modules
      i = depend.readOnlyIterator("//dependencies/available/modules/module");
      while (i.hasNext()) {
        i.next();
        download(i, true, destDir, deployed, modules, aHelper);
      }
      // upgradeable modules
      i = depend.readOnlyIterator("//dependencies/upgrade/modules/module");
      while (i.hasNext()) {
        i.next();
        download(i, false, destDir, deployed, modules, aHelper);
      }
    }
    finally {
      t.setStopped();
    }

    i = depend.readOnlyIterator("/dependencies/fulcrums/modules/module");
    while (i.hasNext()) {
      i.next();
      String uriString = i.getText("uri", true);
      String versionString = i.getText("version", true);

      // select appropriate module
      String xpath = "/modules/module" + "[identity/uri='" + uriString + "' and " + "identity/version='" + versionString + "']";
      IXDAReadOnlyIterator i2 = modules.readOnlyIterator(xpath);
      i2.next();

      // module.xml for fulcrum
      URI fulcrumDefURI = URI.create(i2.getText("info/source", true) + "module.xml");
      DOMXDA fulcrumDefDoc = new DOMXDA(aHelper.getXResource(fulcrumDefURI).getReadOnlyDocument(), true);

      // set up the URI
      URI rollbackStateURI = URI.create("literal:var0");
      URI moduleURI = URI.create("literal:var1");
      IURMeta dummyMeta = new AlwaysExpiredMeta("text/xml", 0);
      CompoundURIdentifier curi = new CompoundURIdentifier("active", "dpml");
      // Each fulcrum's config is backed up before it is changed; the previous `rollbackState` goes
      // in as `state` and the returned state replaces it.
      curi.addArg("operand", "ffcpl:" + "/org/teldafen/dorvitor/ext_install/installer/rollback" + "/backupModuleConfig.idoc");
      curi.addArg("config", fulcrumDefURI.toString());
      curi.addArg("module", moduleURI.toString());
      curi.addArg("state", rollbackStateURI.toString());
      uri = URI.create(curi.toString());

      // add rollbackState and module identification info
      values = new HashMap();
      values.put(rollbackStateURI, rollbackState);
      // The module argument is the current fulcrum entry as the iterator's string form, wrapped in
      // an always-expired text representation.
      values.put(moduleURI, new MonoRepresentationImpl(dummyMeta, new StringAspect(i.toString())));
      // request it
      rollbackState = ((XAHelperExtra) aHelper).requestResourceWithValues(uri, IXAspect.class,
          values);


      // for each selected application
      IXDAReadOnlyIterator i3 = depend.readOnlyIterator("/dependencies/selected/modules/module" + "[type='application']");
      while (i3.hasNext()) {
        i3.next();
        // add import to fulcrum
        String appURIString = i3.getText("uri", true);
        String s
            = "adding application [" + appURIString +
            "] to fulcrum [" + uriString + "]";
        SysLogger.log(6, this, s);
        DOMXDA importFragment = new DOMXDA(XMLUtils.newDocument(), false);
        importFragment.appendPath("/", "import/uri", XMLUtils.escape(appURIString));

        // Each new import is placed after the current last import, so imports are appended in the
        // order the applications are listed.
        fulcrumDefDoc.insertAfter(importFragment, "/", "(/module/mapping/import)[last()]");
      }

      // update version of fulcrum
      Version v = new Version(fulcrumDefDoc.getText("/module/identity/version", true));
      int[] n = v.getNumbers();
      // Increments only the last number, e.g. numbers 1,2,3 become 1,2,4 before being written back
      // with `toString(3)`.
      n[n.length - 1]++;
      v = new Version(n);
      fulcrumDefDoc.setText("/module/identity/version", v.toString(3));

      // convert reference back into a resource, indented and all
      IURRepresentation fulcrumDefRep = serializeIndented(fulcrumDefDoc, aHelper);

      // store it
      aHelper.setResource(fulcrumDefURI, fulcrumDefRep);
    }

    // convert reference back into a resource, indented and all
    IURRepresentation rep = serializeIndented(deployed, aHelper);
    // store it
    aHelper.setResource(URI.create("dorvitor:module-list"), rep);

    return rollbackState;
  }

  /**
   * `aInstall` false means an upgrade, so earlier deployed versions with the same module URI are
   * disabled after the new file is written.
   */
  private void download(IXDAReadOnly aModule, boolean aInstall, File aDestDir, DOMXDA aDeployed, IXDAReadOnly aModules, XAHelper aHelper) throws Exception {

    // extract metadata
    String uriString = aModule.getText("uri", true);
    String versionString = aModule.getText("version", true);
    String sourceString = aModule.getText("source", true);
    boolean expand = aModule.isTrue("expand");

    // entry markers
    String s =
        (aInstall ? "installing" : "updating")
            + " " + uriString
            + " v" + versionString
            + " from " + sourceString;
    SysLogger.log(6, this, s);

    // build filename based on URI name
    int extIndex = sourceString.lastIndexOf('.');
    int baseIndex = 1 + sourceString.lastIndexOf('/', extIndex - 1);
    String filename = sourceString.substring(baseIndex);

    // iterate until we find an unused name (can't help on race conditions)
    File destFile = new File(aDestDir, filename);
    if (destFile.exists()) {
      String extension = sourceString.substring(extIndex);
      String base = sourceString.substring(baseIndex, extIndex);
      // Inserts a counter before the extension: if `mod-1.0.jar` exists, tries `mod-1.0.1.jar`,
      // then `mod-1.0.2.jar`, until a name is free.
      int index = 1;
      do {
        StringBuffer sb = new StringBuffer();
        sb.append(base).append('.').append(Integer.toString(index)).append(extension);
        filename = sb.toString();
        destFile = new File(aDestDir, filename);
        ++index;
      }
      while (destFile.exists());
    }

    // fire up the download
    IURRepresentation download = aHelper.getResource(URI.create(sourceString), IAspectReadableBinaryStream.class);
    IAspectReadableBinaryStream rbs = (IAspectReadableBinaryStream) download.getAspect(IAspectReadableBinaryStream.class);

    // copy from incoming stream into the target destination directory.
    FileOutputStream fos = new FileOutputStream(destFile);
    // The whole download is written to disk before any expansion or registration, since both read
    // the saved file.
    Utils.pipe(rbs.getInputStream(), fos);

    // For this module URI the jar is not expanded or added to the deployed list; only the
    // bootloader resource is rewritten with the new file's path.
    if (uriString.equals("urn:com:ten60:dorvitor")) {
      // kernel update: point the bootloader at the new kernel jar
      String bootloaderConfigData = destFile.toURI().getPath();
      s
          = "updating bootloader kernel to " + bootloaderConfigData;
      SysLogger.log(6, this, s);
      IURAspect aspect = new StringAspect(bootloaderConfigData);
      IURMeta meta = new AlwaysExpiredMeta("text/plain", 0);
      IURRepresentation bootloaderConfigRep = new MonoRepresentationImpl(meta, aspect);
      // write to the bootloader resource
      aHelper.setResource(URI.create("dorvitor:bootloader"), bootloaderConfigRep);
    } else {
      if (expand) {

        // derive directory name
        String path = destFile.getAbsolutePath();
        extIndex = path.lastIndexOf('.');
        // The expansion directory is the jar path without its extension, e.g. `/mods/mod-1.0.jar`
        // expands into `/mods/mod-1.0/`.
        path = path.substring(0, extIndex) + File.separatorChar;
        File expandDir = new File(path);
        // The canonical path with a trailing separator is the prefix every extracted entry must
        // start with; the separator stops a sibling like `mod-1.0x` from matching.
        String expandDirPath = expandDir.getCanonicalPath() + File.separator;

        // read the source jar file
        try (JarFile jf = new JarFile(destFile)) {
          Enumeration entries = jf.entries();
          while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry) entries.nextElement();
            if (!entry.isDirectory()) {
              String name = entry.getName();

              // derive the relative name from the jarfile's UR
              File dest = new File(expandDir, name);
              // An entry such as `../x` that resolves outside the expansion directory aborts the
              // whole install with an IOException.
              if (!dest.getCanonicalPath().startsWith(expandDirPath)) {
                throw new IOException("jar entry [" + name + "] is outside of " + expandDir.getAbsolutePath());
              }

              // make sure directories exist
              File dir = dest.getParentFile();
              if (!dir.exists()) {
                dir.mkdirs();
              }

              // extract the contents to the expansion directory.
              InputStream is = jf.getInputStream(entry);
              FileOutputStream output = new FileOutputStream(dest);
              Utils.pipe(is, output);
            }
          }
        }

        // new target URI
        destFile = expandDir;
      }

      // if this is for an upgrade then mark other versions as disabled
      if (!aInstall) {
        // find the previous deployed version(s)
        IXDAReadOnlyIterator i = aModules.readOnlyIterator("/modules/module" + "[identity/uri='" + uriString + "']");
        while (i.hasNext()) {
          i.next();
          String oldSourceString = i.getText("info/source", true);
          if (oldSourceString.startsWith("jar:")) {
            // Strips the `jar:` prefix and the last two characters, so the text matches the plain
            // file URI stored in the deployed list.
            oldSourceString = oldSourceString.substring(4, oldSourceString.length() - 2);
          }
          // rename the previous deployed location
          aDeployed.rename("/modules/module" + "[text()='" + oldSourceString + "']", "disabled");
        }
      }

      // add this module to the list of deployed modules
      String destUriString = destFile.toURI().toString();
      // on Windows make sure the file URI starts with "file:///"
      if (File.separatorChar == '\\' && !destUriString.startsWith("file:///")) {
        destUriString = "file:///" + destUriString.substring(6);
      }
      aDeployed.appendPath("/modules", "module", XMLUtils.escape(destUriString));
      s
          = (aInstall ? "installed" : "updated") + " " + uriString + " v" + versionString + " to " + destFile.getAbsolutePath();
      SysLogger.log(6, this, s);
    }  // end if special case of kernel       
  }

  /**
   * Builds an `active:serialize` request whose operand and operator are literal keys supplied in
   * the value map, so the DOM is passed directly without being stored first.
   */
  private IURRepresentation serializeIndented(DOMXDA aDoc, XAHelper aHelper) throws DorviTorException {
    XAHelperExtra extra = (XAHelperExtra) aHelper;

    // build a URI to 'serialize' the result
    CompoundURIdentifier serialiseURI = new CompoundURIdentifier("active", "serialize");
    serialiseURI.addArg("operand", "dummy.xml");
    serialiseURI.addArg("operator", "operator");

    // parameters are populated with the dom.
    Map args = new HashMap();
    args.put(URI.create("dummy.xml"), DOMXDAAspect.create(new AlwaysExpiredMeta("text/xml", 0), aDoc));
    // the dummy params
    String operator = "<serialize>" + "<indent/>" + "</serialize>";
    args.put(URI.create("operator"), StringAspect.create(new AlwaysExpiredMeta("text/plain", 0), operator));

    // request a serialisation of the input
    return extra.requestResourceWithValues(serialiseURI.toJavaURI(), IURAspect.class, args);
  }
}
