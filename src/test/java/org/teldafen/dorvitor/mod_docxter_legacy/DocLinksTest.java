/*
 * Runs two transforms through TestKernel on XML written to temporary files and passed by file URI.
 * active:links turns link elements into anchors, using an entrypoints list and a links map.
 * active:java2xhtml renders a Java document as highlighted XHTML.
 */
package org.teldafen.dorvitor.mod_docxter_legacy;

import static com.ten60.dorvitor.container.TestKernel.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Links and Java to XHTML from the start.
 */
public class DocLinksTest {
   /**
    * Each call creates a new temporary file, so the file URIs returned for one test never clash.
    */
   private static String file(String aXML) throws Exception {
      File f = File.createTempFile("doc", ".xml");
      Files.writeString(f.toPath(), aXML);
      return f.toURI().toString();
   }

   @Test
   public void links() throws Exception {
      // The document has a link with a fragment, a link matched by an entrypoint, one matched by
      // the map, one unmatched, and a link nested inside another.
      String doc = file("<doc><p><link name=\"alpha#sec\">Alpha <b>A</b></link><link name=\"beta\">Beta</link><link name=\"gamma\">Gamma</link></p>"
              + "<link name=\"zeta\"><link name=\"alpha\">in</link></link></doc>");
      String eps = file("<entrypoints><entrypoint><name>alpha</name><module><uri>urn:m</uri><version>1.0</version></module></entrypoint></entrypoints>");
      String links = file("<links><link name=\"beta\">/doc/beta.html</link><link name=\"alpha\">/not/this</link></links>");
      // The operand is the document, the operator the entrypoints and param the links map.
      String result = run("source active:links+operand@" + doc + "+operator@" + eps + "+param@" + links);
      // alpha is an entrypoint, so it becomes /ep+name@alpha with #sec kept, even though the map
      // also lists alpha. beta takes the map's href, while gamma, zeta and the alpha nested in
      // zeta stay links. Child markup such as b is kept inside the anchor. The first argument is
      // the failure message, so a mismatch shows the whole result.
      assertEquals(result, "<doc><p><a href=\"/ep+name@alpha#sec\">Alpha <b>A</b></a><a href=\"/doc/beta.html\">Beta</a><link name=\"gamma\">Gamma</link></p>"
              + "<link name=\"zeta\"><link name=\"alpha\">in</link></link></doc>", result.trim());
   }

   @Test
   public void javaToXHTML() throws Exception {
      // The CDATA holds comments, keywords, a < and &&, and a string with an escaped quote.
      String java = file("<java><![CDATA[/* sum */ public class A { boolean b = 1 < 2 && x; String s = \"<q>\\\"\"; } // end]]></java>");
      String xhtml = run("source active:java2xhtml+operand@" + java);
      Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xhtml)));
      // Parsing proves the output is well-formed XML; after its first 11 characters, the root's
      // text is the Java source unchanged.
      assertEquals("/* sum */ public class A { boolean b = 1 < 2 && x; String s = \"<q>\\\"\"; } // end", d.getDocumentElement().getTextContent().substring(11));
      assertTrue(xhtml, xhtml.contains("<span class=\"comment\">/* sum */</span> <span class=\"keyword\">public</span> <span class=\"keyword\">class</span> A"));
      // In the XHTML, < and & become entities, and the string's quotes become &quot;.
      assertTrue(xhtml, xhtml.contains("1 &lt; 2 &amp;&amp; x") && xhtml.contains("<span class=\"string\">&quot;&lt;q&gt;\\&quot;&quot;</span>;"));
      assertTrue(xhtml, xhtml.contains("<span class=\"comment\">// end</span></pre>"));
      // A document whose root is not java is rejected with an error.
      String other = run("source active:java2xhtml+operand@" + file("<python/>"));
      assertTrue(other, other.startsWith("ERROR") && other.contains("Operand must be a canonical java document with root /java"));
   }
}
