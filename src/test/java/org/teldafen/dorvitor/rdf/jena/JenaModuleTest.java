/*
 * Exercises the Jena RDF module through the kernel. It checks an empty new model, an RDF/XML file
 * parsed into a model and serialized back, the resolving of relative URIs, and RDQL queries read
 * from XML or plain text. Fixture files are written into a temporary directory and addressed by
 * its file URI.
 */
package org.teldafen.dorvitor.rdf.jena;

import static org.junit.Assert.*;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ten60.dorvitor.container.TestKernel;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.rdf.jena.accessor.rdql.IAspectJenaQuery;
import org.teldafen.dorvitor.rdf.jena.representation.IAspectJenaModel;

/**
 * New model, RDF/XML parse and serialize, RDQL queries.
 */
public class JenaModuleTest {
   /**
    * Three statements: a's name, a's next pointing to #b, and b's name; #b is relative.
    */
   private static final String RDF = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:ex='http://example.org/'>"
           + "<rdf:Description rdf:about='http://example.org/a'><ex:name>Alpha</ex:name><ex:next rdf:resource='#b'/>"
           + "</rdf:Description><rdf:Description rdf:about='#b'><ex:name>Beta</ex:name></rdf:Description></rdf:RDF>";
   private static final String QUERY = "SELECT ?x WHERE (?x, <http://example.org/name>, \"Alpha\")";

   @Test
   public void modelsAndQueries() throws Exception {
      File dir = Files.createTempDirectory("jena").toFile();
      Files.writeString(new File(dir, "three.rdf").toPath(), RDF);
      // The XML form escapes the query's < as &lt;, so after parsing both files carry the same
      // query.
      Files.writeString(new File(dir, "query.xml").toPath(), "<rdql>" + QUERY.replace("<", "&lt;") + "</rdql>");
      Files.writeString(new File(dir, "query.txt").toPath(), QUERY);
      // An unterminated query, used for the failure path.
      Files.writeString(new File(dir, "bad.txt").toPath(), "SELECT ?x WHERE (?x");
      String base = dir.toURI().toString();
      NKFHelperImpl helper = TestKernel.get().createHelper();

      // active:jRDFNewModel answers an empty model.
      assertTrue(((IAspectJenaModel) helper.sourceAspect("active:jRDFNewModel", IAspectJenaModel.class)).getModel().isEmpty());

      // Asking for the Jena model aspect makes the kernel parse the file; size 3 matches the three
      // statements.
      IURRepresentation model = helper.source(base + "three.rdf", IAspectJenaModel.class);
      Model m = ((IAspectJenaModel) model.getAspect(IAspectJenaModel.class)).getModel();
      assertEquals(3, m.size());
      // Transrepting to a binary stream serializes the model. Reading it back with an empty base
      // must give a model isomorphic to the original, which compares statements up to blank-node
      // naming.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ((IAspectBinaryStream) helper.transrept(model, IAspectBinaryStream.class)).write(baos);
      Model back = ModelFactory.createDefaultModel();
      back.read(new ByteArrayInputStream(baos.toByteArray()), "");
      assertTrue(back.isIsomorphicWith(m));
      // a relative rdf:about is read against the operand's URI
      String xml = TestKernel.run("source active:jRDFSerializeXML+operand@" + base + "three.rdf");
      // The output carries b's full URI, the operand's base followed by three.rdf#b.
      assertTrue(xml, xml.contains("Beta</") && xml.contains("rdf:about=\"" + base + "three.rdf#b\""));

      // The XML-wrapped query and the plain text query both parse to a non-null query.
      assertNotNull(((IAspectJenaQuery) helper.sourceAspect(base + "query.xml", IAspectJenaQuery.class)).getQuery());
      assertNotNull(((IAspectJenaQuery) helper.sourceAspect(base + "query.txt", IAspectJenaQuery.class)).getQuery());
      try {
         helper.sourceAspect(base + "bad.txt", IAspectJenaQuery.class);
         fail();
      }
      catch (NKFException e) {
         // A parse failure reaches the caller as an NKFException with this id.
         assertEquals("Unhandled Exception in Transreptor", e.getId());
      }
   }
}
