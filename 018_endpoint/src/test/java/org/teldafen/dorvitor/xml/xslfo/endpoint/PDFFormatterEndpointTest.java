package org.teldafen.dorvitor.xml.xslfo.endpoint;

import static org.junit.Assert.*;

import com.ten60.dorvitor.container.TestKernel;
import com.ten60.dorvitor.urii.IURRepresentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.dorvitor.xml.representation.IRepSAX;
import org.junit.Test;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.nkf.INKFRequest;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.layer1.representation.ByteArrayAspect;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * F1: XSL-FO with a relative image, through the kernel, to PDF; FOP's errors for byte and SAX operands.
 */
public class PDFFormatterEndpointTest {
   private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";
   private static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
           + "<fo:simple-page-master master-name='p'><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
           + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'><fo:block>Hello PDF</fo:block>"
           + "<fo:block><fo:external-graphic src='url(img.png)'/></fo:block></fo:flow></fo:page-sequence></fo:root>";

   @Test
   public void foToPdf() throws Exception {
      NKFHelperImpl helper = TestKernel.get().createHelper();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      png.write(Base64.getDecoder().decode(PNG));
      helper.sinkAspect("transient:/fo/img.png", new ByteArrayAspect(png));
      helper.sinkAspect("transient:/fo/doc.fo", new StringAspect(FO));
      helper.sinkAspect("transient:/fo/cfg.xml", new StringAspect("<fop version='1.0'><renderers><renderer mime='application/pdf'>"
              + "<filterList><value>null</value></filterList></renderer></renderers></fop>"));
      File pdf = File.createTempFile("out", ".pdf");
      assertEquals("ok", TestKernel.run("sink " + pdf.toURI() + " active:xslfo+operand@transient:/fo/doc.fo"
              + "+config@transient:/fo/cfg.xml+fontpath@transient:/fo/"));
      String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
      assertTrue(text.startsWith("%PDF-1.4\n%\u00aa\u00ab\u00ac\u00ad") && text.contains("(Hello PDF)") && text.contains("/Subtype /Image"));

      helper.sinkAspect("transient:/fo/bad.xml", new StringAspect("<notfo/>"));
      assertTrue(TestKernel.run("source active:xslfo+operand@transient:/fo/bad.xml").contains("must be the fo:root"));

      // a SAX operand answers a SAX document whose replay feeds FOP
      IRepSAX sax = h -> {
         h.startDocument();
         h.startElement("", "notfo", "notfo", new AttributesImpl());
      };
      INKFRequest req = helper.createSubRequest("active:xslfo");
      req.addArgument("operand", new MonoRepresentationImpl(new DependencyMeta("text/xml", 1), sax));
      IURRepresentation rep = helper.issueSubRequest(req);
      try {
         ((IRepSAX) rep.getAspect(IRepSAX.class)).handleContent(new DefaultHandler());
         fail();
      }
      catch (org.xml.sax.SAXException e) {
         assertTrue(e.getMessage().contains("must be the fo:root"));
      }
   }
}
