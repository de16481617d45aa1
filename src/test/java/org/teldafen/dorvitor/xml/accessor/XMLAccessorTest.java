/*
 * Checks XML services through TestKernel: DTD and XSD validation reports, resolving and
 * relativizing URIs, the fragment accessor, and XPointer addressing on sourced documents. Fixtures
 * are sunk into ffcpl: and transient: as data: URIs. Spaces and # are URL-encoded so they survive
 * inside the identifier.
 */
package org.teldafen.dorvitor.xml.accessor;

import static com.ten60.dorvitor.container.TestKernel.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ten60.dorvitor.container.TestKernel;
import com.ten60.dorvitor.urii.IURRepresentation;

import org.junit.Test;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.teldafen.dorvitor.xml.representation.IAspectNodeList;

/**
 * The 016 services from the start: validation, URI resolution, the fragment accessor and XPointer.
 */
public class XMLAccessorTest {
   /**
    * The start of a data: XML URI; each use appends the text and </uri>.
    */
   private static final String URI = "data:text/xml,<uri>";

   @Test
   public void testValidation() throws Exception {
      run("sink ffcpl:/v/good.xml data:text/xml,<a><b>1</b></a>");
      run("sink ffcpl:/v/bad.xml data:text/xml,<a><c/></a>");
      // The DTD lets a hold only b elements, and b holds only text.
      run("sink ffcpl:/v/b.dtd data:text/plain,<!ELEMENT%20a%20(b)*><!ELEMENT%20b%20(%23PCDATA)>");
      // The operator for DTD validation is a DOCTYPE that names the DTD by its ffcpl: identifier.
      run("sink ffcpl:/v/dtd data:text/plain,<!DOCTYPE%20a%20SYSTEM%20\"ffcpl:/v/b.dtd\">");
      run("sink ffcpl:/v/s.xsd data:text/xml,<xs:schema%20xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element%20name=\"a\">"
              + "<xs:complexType><xs:sequence><xs:element%20name=\"b\"/></xs:sequence></xs:complexType></xs:element></xs:schema>");
      // Both validators run on the same two documents: good has a b, and bad has a c that neither
      // grammar allows.
      for (String type : new String[]{"DTD+operator@ffcpl:/v/dtd", "XSD+operator@ffcpl:/v/s.xsd"}) {
         assertEquals("<validation valid=\"true\"/>", run("source active:validate" + type + "+operand@ffcpl:/v/good.xml"));
         String bad = run("source active:validate" + type + "+operand@ffcpl:/v/bad.xml");
         // An invalid document gives valid false, with error elements that carry line and column
         // and a message mentioning c.
         assertTrue(bad, bad.matches("<validation valid=\"false\"><error column=\"\\d+\" line=\"\\d+\">.*c.*</error>.*"));
      }
   }

   @Test
   public void testResolveURI() throws Exception {
      String resolve = "active:resolveURI+operand@" + URI + "b/c</uri>+operator@" + URI + "http://x.org/a/</uri>";
      assertEquals("<uri>http://x.org/a/b/c</uri>", run("source " + resolve));
      String chain = "source active:relativizeURI+operand@" + URI + "http://x.org/a/d</uri>+operator@" + URI
              + "http://x.org/a/</uri>+param@" + resolve.replace("+", "%2B").replace("@", "%40");
      assertEquals("<uris><uri>http://x.org/a/b/c</uri><uri>d</uri></uris>", run(chain));
      // An absolute operand cannot be resolved against a base and gives this error.
      assertTrue(run("source active:resolveURI+operand@" + URI + "http://y/</uri>+operator@" + URI + "http://x/</uri>")
              .contains("Operand must be relative canonical URI to resolve against operator"));
   }

   @Test
   public void testFragmentAccessor() throws Exception {
      // The fragment accessor is expected to answer with this text.
      assertTrue(run("source active:fragment+operand@" + URI + "x</uri>").contains("Broken Fragmentor!!!!!!"));
   }

   @Test
   public void testXPointer() throws Exception {
      NKFHelperImpl h = TestKernel.get().createHelper();
      run("sink ffcpl:/x/doc.xml data:application/xml,<a><b>1</b><b>2</b><c/></a>");
      // xpointer(/a/b) selects both b elements, serialized one after the other with no wrapper.
      assertEquals("<b>1</b><b>2</b>", run("source ffcpl:/x/doc.xml#xpointer(/a/b)"));
      IURRepresentation rep = h.source("ffcpl:/x/doc.xml#xpointer(/a/c)");
      // /a/c selects a single node, and the fragment keeps the source's application/xml type.
      assertEquals(1, ((IAspectNodeList) rep.getAspect(IAspectNodeList.class)).getNodes().size());
      assertEquals("application/xml", rep.getMeta().getMimeType());
      h.sinkAspect("transient:x", new StringAspect("<a><b/></a>"));
      // A fragment of a document sunk as a StringAspect is typed text/xml.
      assertEquals("text/xml", h.source("transient:x#xpointer(/a/b)").getMeta().getMimeType());
      // A malformed XPointer fails with a Fragmentor error.
      assertTrue(run("source ffcpl:/x/doc.xml#xpointer(/a/[)").startsWith("ERROR Unhandled Exception in Fragmentor"));
   }
}
