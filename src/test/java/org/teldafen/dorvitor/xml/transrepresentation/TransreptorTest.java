/*
 * Drives one test kernel helper through a chain of aspect requests in which each requested aspect
 * is one the stored representation lacks, so a transreptor must convert it. A data: URI is
 * sourced, the result is sunk under a transient: URI, and that URI is then sourced as another
 * aspect and compared as text. The transient URIs carry state from step to step, so later steps
 * rely on earlier sinks.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import static org.junit.Assert.assertEquals;

import com.ten60.dorvitor.container.TestKernel;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectString;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.XmlObject;
import org.junit.Test;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.layer1.representation.IAspectNVP;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IAspectJDOM;
import org.teldafen.dorvitor.xml.representation.IAspectSAX;
import org.teldafen.dorvitor.xml.representation.IAspectStAXReader;
import org.teldafen.dorvitor.xml.representation.IAspectXmlObject;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.representation.JDOMAspect;
import org.teldafen.dorvitor.xml.representation.JDOMSAXAspect;
import org.teldafen.dorvitor.xml.representation.XmlObjectAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;

/**
 * Each transreptor of 015 and 017 runs when its target aspect is asked for.
 */
public class TransreptorTest {
   private static final String DOC = "data:text/xml,<a><b>1</b><b>2</b></a>";

   /**
    * Requests the given aspect class, casts it to IXAspect and serializes its XDA into a string; a
    * result that is not an IXAspect fails with ClassCastException.
    */
   private static String text(NKFHelperImpl aHelper, String aURI, Class aClass) throws Exception {
      IXAspect x = (IXAspect) aHelper.sourceAspect(aURI, aClass);
      StringWriter sw = new StringWriter();
      x.getXDA().serialize(sw, false);
      return sw.toString();
   }

   @Test
   public void testTransreptors() throws Exception {
      NKFHelperImpl h = TestKernel.get().createHelper();
      // bytes to DOM, DOM to JDOM, JDOM to DOM and to SAX
      assertEquals(DOMXDAAspect.class, h.sourceAspect(DOC, IXAspect.class).getClass());
      IAspectJDOM jdom = (IAspectJDOM) h.sourceAspect(DOC, IAspectJDOM.class);
      // Storing a JDOM aspect means the next IXAspect request on this URI has to go through the
      // JDOM to DOM transreptor.
      h.sinkAspect("transient:jdom", new JDOMAspect(jdom.getReadOnlyDocument()));
      assertEquals("<a><b>1</b><b>2</b></a>", text(h, "transient:jdom", IXAspect.class));
      assertEquals(JDOMSAXAspect.class, h.sourceAspect("transient:jdom", IAspectSAX.class).getClass());
      // SAX to DOM and to XmlObject
      h.sinkAspect("transient:sax", new JDOMSAXAspect(jdom.getReadOnlyDocument()));
      // The stored aspect is now SAX, so the DOM is built by replaying its events.
      assertEquals("<a><b>1</b><b>2</b></a>", text(h, "transient:sax", IXAspect.class));
      XmlObject xo = ((IAspectXmlObject) h.sourceAspect("transient:sax", IAspectXmlObject.class)).getImmutableXmlObject();
      // XmlObject to text, as XML and as HTML
      h.sinkAspect("transient:xo", new XmlObjectAspect(xo));
      assertEquals("<a><b>1</b><b>2</b></a>", ((IAspectString) h.sourceAspect("transient:xo", IAspectString.class)).getString());
      h.sink("transient:html", new MonoRepresentationImpl(new DependencyMeta("text/html", 1),
              new XmlObjectAspect(XmlObject.Factory.parse("<p>a<br/><i/></p>"))));
      IURRepresentation html = h.source("transient:html", IAspectString.class);
      assertEquals("text/html", html.getMeta().getMimeType());
      // The HTML form has an XML declaration, leaves br unclosed and writes the empty i as a start
      // and end tag pair; replaceAll and trim drop whitespace between tags so only the markup is
      // compared.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><p>a<br><i></i></p>",
              ((IAspectString) html.getAspect(IAspectString.class)).getString().replaceAll(">\\s+<", "><").trim());
      // XML to NVP and NVP to XML
      h.sinkAspect("transient:nvp", h.sourceAspect(DOC, IAspectNVP.class));
      StringWriter sw = new StringWriter();
      // The NVP aspect is read back as a byte stream and reparsed to see what XML it yields: the
      // root becomes nvp, and both b entries are kept despite sharing a name.
      XMLUtils.serialize(XMLUtils.getInstance().parse(((IAspectReadableBinaryStream) h.sourceAspect("transient:nvp",
              IAspectReadableBinaryStream.class)).getInputStream()), sw, false);
      assertEquals("<nvp><b>1</b><b>2</b></nvp>", sw.toString());
      // any to StAX
      XMLStreamReader r = ((IAspectStAXReader) h.sourceAspect(DOC, IAspectStAXReader.class)).getXMLStreamReader();
      // nextTag skips to the first start element, so the reader must then sit on a.
      r.nextTag();
      assertEquals("a", r.getLocalName());
   }
}
