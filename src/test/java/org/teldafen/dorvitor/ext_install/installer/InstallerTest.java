/*
 * Builds an install folder of its own, with a module list, a fulcrum module folder and jar
 * modules, boots a Container on it and runs active:performInstall against a dependency document.
 * Afterwards it checks the rollback script the install returns, the files copied or expanded into
 * modules, the rewritten module list, the fulcrum's bumped definition and bootloader.txt. A second
 * install whose jar entry would expand outside its folder must be refused, and its polling thread
 * must stop. testBackupConfig uses the shared kernel instead.
 */
package org.teldafen.dorvitor.ext_install.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.container.TestKernel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/**
 * Perform install in an install folder of its own; backup config on the shared kernel.
 */
public class InstallerTest {
   /**
    * Module definition text with version 1.0.0 and the given mapping content.
    */
   private static String module(String aURI, String aMapping) {
      return "<module><identity><uri>" + aURI + "</uri><version>1.0.0</version></identity><mapping>" + aMapping + "</mapping></module>";
   }

   /**
    * Writes a jar holding one entry, named aEntry, with a module definition for aURI, and returns
    * the uri, version and source fields a dependency module element needs.
    */
   private static String jar(File aFile, String aURI, String aEntry) throws Exception {
      try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(aFile))) {
         jar.putNextEntry(new JarEntry(aEntry));
         jar.write(module(aURI, "").getBytes("UTF-8"));
      }
      return "<uri>" + aURI + "</uri><version>1.0.0</version><source>" + aFile.toURI() + "</source>";
   }

   private static String read(File aFile) throws Exception {
      return new String(Files.readAllBytes(aFile.toPath()), "UTF-8");
   }

   @Test
   public void testPerformInstall() throws Exception {
      File dir = Files.createTempDirectory("install").toFile();
      File modules = new File(dir, "modules");
      File fulcrum = new File(dir, "fulcrum");
      fulcrum.mkdirs();
      modules.mkdirs();
      Files.write(new File(fulcrum, "module.xml").toPath(), module("urn:t:fulcrum", "<import><uri>urn:t:x</uri></import>").getBytes());
      jar(new File(modules, "up.jar"), "urn:t:up", "module.xml");
      // The first module entry is a classpath-relative path, while the fulcrum and up.jar are
      // listed by file URI.
      Files.write(new File(dir, "module-list.xml").toPath(), ("<modules><module>org/teldafen/dorvitor/ext_install/installer/</module><module>"
              + fulcrum.toURI() + "</module><module>" + new File(modules, "up.jar").toURI() + "</module></modules>").getBytes());
      // Selected are app.jar as an application and lib.jar to be expanded, with its definition
      // under a/. The kernel jar is only available, up.jar is an upgrade of the module already
      // listed, and urn:t:fulcrum is the fulcrum to update.
      String deps = "<dependencies><selected><modules><module>" + jar(new File(dir, "app.jar"), "urn:t:app", "module.xml")
              + "<type>application</type></module><module>" + jar(new File(dir, "lib.jar"), "urn:t:lib", "a/module.xml")
              + "<expand/></module></modules></selected><available><modules><module>" + jar(new File(dir, "k.jar"), "urn:com:ten60:dorvitor", "module.xml")
              + "</module></modules></available><upgrade><modules><module>" + jar(new File(dir, "up.jar"), "urn:t:up", "module.xml")
              + "</module></modules></upgrade><fulcrums><modules><module><uri>urn:t:fulcrum</uri><version>1.0.0</version></module></modules></fulcrums></dependencies>";
      Files.write(new File(dir, "deps.xml").toPath(), deps.getBytes());
      Container container = new Container(dir);
      container.boot();
      String install = "source active:performInstall+operator@data:text/xml,<performInstall><installSelected/></performInstall>"
              + "+param@dorvitor:module-list+stats@literal:s+operand@";
      // The dependency document is passed as the operand by appending its file URI to the command.
      String state = container.execute(install + new File(dir, "deps.xml").toURI());
      // The returned rollback holds two calls: one backing up the deployed modules with the given
      // stats, and one backing up the fulcrum's module.xml as config.
      assertTrue(state, state.matches("(?s)<rollback><call><operand>ffcpl:[^<]*/backupDeployedModules.idoc</operand><stats>literal:s</stats></call>"
              + "<call><operand>[^<]*/backupModuleConfig.idoc</operand><config>" + fulcrum.toURI() + "module.xml</config>.*</call></rollback>"));
      // app.jar is copied into modules, while lib.jar is expanded into modules/lib keeping its a/
      // folder.
      assertTrue(new File(modules, "app.jar").exists() && new File(modules, "lib/a/module.xml").exists());
      String list = read(new File(dir, "module-list.xml"));
      // The old up.jar is listed as disabled, and the upgrade comes in as up.1.jar because the
      // name up.jar is taken.
      assertTrue(list, list.contains("<disabled>" + new File(modules, "up.jar").toURI() + "</disabled>")
              && list.contains(new File(modules, "up.1.jar").toURI().toString()) && list.contains(new File(modules, "lib").toURI().toString())
              && list.contains(new File(modules, "app.jar").toURI().toString()));
      String def = read(new File(fulcrum, "module.xml"));
      // The fulcrum's version goes from 1.0.0 to 1.0.1, and an import of urn:t:app follows the
      // import it already had.
      assertTrue(def, def.matches("(?s).*<version>1.0.1</version>.*<uri>urn:t:x</uri>\\s*</import>\\s*<import>\\s*<uri>urn:t:app</uri>.*"));
      // bootloader.txt holds the absolute path of the kernel jar, now copied into modules.
      assertEquals(new File(modules, "k.jar").getAbsolutePath(), read(new File(dir, "bootloader.txt")));
      // The entry ../../bad.xml would expand above the module's own folder.
      Files.write(new File(dir, "deps.xml").toPath(), ("<dependencies><selected><modules><module>" + jar(new File(dir, "bad.jar"), "urn:t:bad", "../../bad.xml")
              + "<expand/></module></modules></selected></dependencies>").getBytes());
      // The install is refused with a message saying the path is outside of its folder.
      assertTrue(container.execute(install + new File(dir, "deps.xml").toURI()).contains("is outside of"));
      // the failed install stops its polling thread too
      for (long end = System.currentTimeMillis() + 5000; Thread.getAllStackTraces().keySet().stream()
              .anyMatch(t -> t.getClass().getName().endsWith("PollToAvoidDeadlockThread")); Thread.sleep(100))
         assertTrue("the polling thread runs on", System.currentTimeMillis() < end);
   }

   @Test
   public void testBackupConfig() throws Exception {
      // backupConfig stores the operand and answers with a uri element naming a numbered backup
      // under the installer's rollback folder.
      String uri = TestKernel.run("source active:backupConfig+operand@data:text/xml,<config/>");
      assertTrue(uri, uri.matches("<uri>ffcpl:/org/teldafen/dorvitor/ext_install/installer/rollback/backup\\d+\\.xml</uri>"));
      // substring(5, length - 6) strips the 5 characters of "<uri>" and the 6 of "</uri>", leaving
      // the bare URI to source.
      assertEquals("<config/>", TestKernel.run("source " + uri.substring(5, uri.length() - 6)));
   }
}
