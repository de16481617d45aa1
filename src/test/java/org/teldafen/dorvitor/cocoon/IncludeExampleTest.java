/*
 * Runs the cocoonInclude active type through the shared kernel. The first test uses the example
 * page, param and configuration resources; the second builds a menu in a temporary folder whose
 * Cocoon include elements point at file URIs. A configuration that turns on parallel includes is
 * expected to print an ERROR line instead of the merged menu.
 */
package org.teldafen.dorvitor.cocoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ten60.dorvitor.container.TestKernel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A Cocoon transformer wrapped over a SAX operand, with param and configuration, reads its
 * include through XASourceResolver.
 */
public class IncludeExampleTest {
   @Test
   public void testInclude() throws Exception {
      // The included text ends up inside the page element, and the expected output carries nothing
      // of the include markup.
      assertEquals("<page>Hello from an included resource</page>",
              TestKernel.run("source active:cocoonInclude+operand@ffcpl:/example/page.xml+param@ffcpl:/example/param.xml"
                      + "+configuration@ffcpl:/example/configuration.xml"));
   }

   @Test
   public void xmlIncludesGoThroughTheXMLizer() throws Exception {
      File dir = Files.createTempDirectory("include").toFile();
      Files.writeString(new File(dir, "x1.xml").toPath(), "<item>tea</item>");
      Files.writeString(new File(dir, "x2.xml").toPath(), "<item n=\"2\">cake</item>");
      // Each include element names its target by an absolute file URI built from the temporary
      // folder.
      Files.writeString(new File(dir, "menu.xml").toPath(), "<menu xmlns:i=\"http://apache.org/cocoon/include/1.0\">"
              + "<i:include src=\"" + dir.toURI() + "x1.xml\"/><i:include src=\"" + dir.toURI() + "x2.xml\"/></menu>");
      String menu = "source active:cocoonInclude+operand@" + dir.toURI() + "menu.xml";
      // Each i:include is replaced by the root element of the file it names, with attributes kept,
      // and the include namespace declaration is gone from the output.
      assertEquals("<menu><item>tea</item><item n=\"2\">cake</item></menu>", TestKernel.run(menu));
      // a parallel include needs a class of Cocoon's own container: the Error prints as an ERROR
      Files.writeString(new File(dir, "parallel.xml").toPath(), "<include><parallel>true</parallel></include>");
      // The same menu, now with the parallel configuration as a further argument.
      String parallel = TestKernel.run(menu + "+configuration@" + dir.toURI() + "parallel.xml");
      // The output is passed as the assertion message so that a different result shows up in the
      // failure.
      assertTrue(parallel, parallel.startsWith("ERROR Unhandled Exception: org/apache/avalon/excalibur/component"));
   }
}
