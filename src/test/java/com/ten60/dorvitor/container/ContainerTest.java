/*
 * Drives the shared test kernel through TestKernel.run, which returns the text the start prints
 * for one typed command such as source, sink, exists or delete followed by URIs. Failures come
 * back as output starting with ERROR, not as exceptions, so the tests match on prefixes. Two tests
 * use a helper from the kernel directly, to resolve relative URIs and to watch a representation
 * expire. All tests share one booted kernel, so resources sunk under ffcpl:/test stay visible
 * until they are deleted.
 */
package com.ten60.dorvitor.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ten60.dorvitor.urii.aspect.IAspectString;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;

/**
 * The start's typed commands on the kernel's schemes.
 */
public class ContainerTest {
   @Test
   public void typedCommandsRunAndAMissingResourcePrintsItsError() throws Exception {
      // Only one module's uri element is looked for, so other modules in the listing don't affect
      // the check.
      assertTrue(TestKernel.run("source dorvitor:module").contains("<uri>urn:org:teldafen:dorvitor:xml:transrepresentation</uri>"));
      // The escaped space in the data: URI is decoded, so the later source prints "one two".
      assertEquals("ok", TestKernel.run("sink ffcpl:/test/a.txt data:text/plain,one%20two"));
      assertEquals("one two", TestKernel.run("source ffcpl:/test/a.txt"));
      // Sourcing a missing resource prints an ERROR line instead of failing the command.
      assertTrue(TestKernel.run("source ffcpl:/test/none.txt").startsWith("ERROR Resource not found"));
      assertEquals("true", TestKernel.run("exists ffcpl:/test/a.txt"));
      // delete prints "true" for a resource that existed, and afterwards exists prints "false" for
      // the same URI.
      assertEquals("true", TestKernel.run("delete ffcpl:/test/a.txt"));
      assertEquals("false", TestKernel.run("exists ffcpl:/test/a.txt"));
      // An unknown command word prints the usage text.
      assertTrue(TestKernel.run("bogus").startsWith("usage:"));
   }

   @Test
   public void fileTransientLiteralAndSettingSchemes() throws Exception {
      File dir = Files.createTempDirectory("schemes").toFile();
      // The sub folder doesn't exist yet, so the sink must create it before it can write a.txt.
      String file = dir.toURI() + "sub/a.txt";
      // The base64 body is stored as bytes, and the next source reads it back as text.
      assertEquals("ok", TestKernel.run("sink " + file + " data:;base64,aGk="));
      assertEquals("hi", TestKernel.run("source " + file));
      assertEquals("true", TestKernel.run("delete " + file));
      assertEquals("false", TestKernel.run("exists " + file));
      // transient: holds a value that was sunk from a literal: URI, and the next line reads it
      // back.
      assertEquals("ok", TestKernel.run("sink transient:a literal:value"));
      assertEquals("value", TestKernel.run("source transient:a"));
      // A setting under dorvitor:/config reads back its value, and an unset one prints "(void)".
      assertEquals("modules/", TestKernel.run("source dorvitor:/config/modules"));
      assertEquals("(void)", TestKernel.run("source dorvitor:/config/unset.setting"));
      assertTrue(TestKernel.run("source ffcpl:/com/ten60/dorvitor/container/config.xml").contains("<modules>"));
      // A scheme with no endpoint mapped prints an ERROR line.
      assertTrue(TestKernel.run("source nothing:here").startsWith("ERROR No endpoint"));
   }

   @Test
   public void relativeURIsResolveAgainstTheCurrentWorkingURI() throws Exception {
      File dir = Files.createTempDirectory("cwu").toFile();
      Files.write(new File(dir, "b.txt").toPath(), "relative".getBytes());
      NKFHelperImpl helper = TestKernel.get().createHelper();
      // The current working URI names a file, so "b.txt" resolves to a sibling of a.txt in the
      // same folder, and a.txt need not exist.
      helper.setCWU(dir.toURI() + "a.txt");
      assertEquals("relative", ((IAspectString) helper.sourceAspect("b.txt", IAspectString.class)).getString());
      assertTrue(helper.exists("b.txt"));
      // Resolving against a jar: URI replaces only the last path segment inside the jar, so d/f
      // with "e" gives d/e.
      assertEquals("jar:file:/x.jar!/d/e", NKFHelperImpl.resolve("jar:file:/x.jar!/d/f", "e"));
   }

   @Test
   public void aReplacedOverlayEntryReportsExpired() throws Exception {
      NKFHelperImpl helper = TestKernel.get().createHelper();
      helper.sink("ffcpl:/test/expiry", helper.source("data:text/plain,1"));
      // The first representation is kept so its meta can be checked again after the overlay entry
      // is replaced.
      com.ten60.dorvitor.urii.IURRepresentation first = helper.source("ffcpl:/test/expiry");
      assertTrue(!first.getMeta().isExpired());
      // Sinking a new value to the same ffcpl URI makes the representation held from the earlier
      // source report expired.
      helper.sink("ffcpl:/test/expiry", helper.source("data:text/plain,2"));
      assertTrue(first.getMeta().isExpired());
   }
}
