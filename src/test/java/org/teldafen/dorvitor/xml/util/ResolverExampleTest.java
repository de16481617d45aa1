package org.teldafen.dorvitor.xml.util;

import static org.junit.Assert.assertEquals;

import com.ten60.dorvitor.container.TestKernel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The resolver example resolves an external entity and an xsl:include through the kernel and maps
 * a line:column to an XPath.
 */
public class ResolverExampleTest {
   @Test
   public void testExample() throws Exception {
      String result = "<result xpath=\"/doc/title\"><item>one</item><item>two</item></result>";
      assertEquals(result, TestKernel.run("source active:xmlResolverExample+operand@ffcpl:/example/doc.xml"
              + "+operator@ffcpl:/example/style.xsl+location@literal:3:10"));
      // relative URIs resolve against the current folder, the project's
      String example = "src/main/resources/org/teldafen/dorvitor/xml/util/example/";
      assertEquals(result, TestKernel.run("source active:xmlResolverExample+operand@" + example + "doc.xml"
              + "+operator@" + example + "style.xsl+location@literal:3:10"));
      // the parser reads the document's bytes in the encoding it declares
      File latin = File.createTempFile("latin", ".xml");
      Files.write(latin.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><doc><part><item>caf\u00e9</item></part></doc>".getBytes("ISO-8859-1"));
      assertEquals("<result xpath=\"\"><item>caf\u00e9</item></result>", TestKernel.run("source active:xmlResolverExample+operand@"
              + latin.toURI() + "+operator@ffcpl:/example/style.xsl+location@literal:1:1"));
   }
}
