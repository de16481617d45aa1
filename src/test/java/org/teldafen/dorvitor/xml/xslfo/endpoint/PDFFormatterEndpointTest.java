/*
 * Renders one XSL-FO document to PDF through the active:xslfo endpoint in two ways. The first
 * takes the FO as text stored under transient:/fo/, together with an image and a font config, and
 * a sink command writes the PDF to a temporary file. The second takes a SAX operand built in the
 * test, with a config that has no fonts. Between them, a non-FO document checks that the
 * formatter's error text comes back. The transient entries sunk at the start are shared by all
 * three requests.
 */
package org.teldafen.dorvitor.xml.xslfo.endpoint;

import static org.junit.Assert.*;

import com.ten60.dorvitor.container.TestKernel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.xml.parsers.SAXParserFactory;

import org.dorvitor.xml.representation.IRepSAX;
import org.junit.Test;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.nkf.INKFRequest;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.layer1.representation.ByteArrayAspect;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * XSL-FO with a relative image and a font from fontpath, through the kernel, to PDF, from bytes
 * and from SAX; FOP's error for a document that is not XSL-FO.
 */
public class PDFFormatterEndpointTest {
   private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";
   private static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
           + "<fo:simple-page-master master-name='p'><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
           + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'><fo:block font-family='MySerif'>Hello PDF</fo:block>"
           + "<fo:block><fo:external-graphic src='url(img.png)'/></fo:block></fo:flow></fo:page-sequence></fo:root>";

   @Test
   public void foToPdf() throws Exception {
      NKFHelperImpl helper = TestKernel.get().createHelper();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      png.write(Base64.getDecoder().decode(PNG));
      // The image is stored in the same transient folder as doc.fo, so the relative src
      // url(img.png) in the FO resolves to it.
      helper.sinkAspect("transient:/fo/img.png", new ByteArrayAspect(png));
      helper.sinkAspect("transient:/fo/doc.fo", new StringAspect(FO));
      // Shared config prefix, left open so the font list can be added before it is closed. Its
      // filter list holds only null, which leaves PDF streams uncompressed, so the checks below
      // can find strings in the raw bytes.
      String renderer = "<fop version='1.0'><renderers><renderer mime='application/pdf'><filterList><value>null</value></filterList>";
      helper.sinkAspect("transient:/fo/cfg.xml", new StringAspect(renderer + "</renderer></renderers></fop>"));
      // the font's embed-url is relative to fontpath (Debian's fonts-dejavu-core)
      helper.sinkAspect("transient:/fo/fonts.xml", new StringAspect(renderer + "<fonts><font embed-url='DejaVuSerif.ttf'>"
              + "<font-triplet name='MySerif' style='normal' weight='normal'/></font></fonts></renderer></renderers></fop>"));
      File pdf = File.createTempFile("out", ".pdf");
      assertEquals("ok", TestKernel.run("sink " + pdf.toURI() + " active:xslfo+operand@transient:/fo/doc.fo"
              + "+config@transient:/fo/fonts.xml+fontpath@file:/usr/share/fonts/truetype/dejavu/"));
      // ISO-8859-1 maps each byte to one char, so the binary header bytes compare exactly and the
      // other checks run over the file's raw contents.
      String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
      assertTrue(text.startsWith("%PDF-1.4\n%\u00aa\u00ab\u00ac\u00ad") && text.contains("/FontName /EAAAAA+DejaVuSerif")
              && text.contains("/Subtype /Image"));

      helper.sinkAspect("transient:/fo/bad.xml", new StringAspect("<notfo/>"));
      // A root other than fo:root makes the formatter fail, and the kernel run returns text that
      // contains its error message.
      assertTrue(TestKernel.run("source active:xslfo+operand@transient:/fo/bad.xml").contains("must be the fo:root"));

      // a SAX operand's events are replayed into FOP
      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setNamespaceAware(true);
      XMLReader reader = f.newSAXParser().getXMLReader();
      // Each time the operand is read, the lambda reparses the FO text into the handler it is
      // given. font-family is removed because cfg.xml declares no MySerif font.
      IRepSAX sax = h -> {
         reader.setContentHandler(h);
         reader.parse(new InputSource(new StringReader(FO.replace(" font-family='MySerif'", ""))));
      };
      INKFRequest req = helper.createSubRequest("active:xslfo");
      req.addArgument("operand", new MonoRepresentationImpl(new DependencyMeta("text/xml", 1), sax));
      req.addArgument("config", "transient:/fo/cfg.xml");
      // The sub-request's response is written to the same temporary file, which is then read back.
      helper.sink(pdf.toURI().toString(), helper.issueSubRequest(req));
      text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
      assertTrue(text.startsWith("%PDF-1.4") && text.contains("(Hello PDF)"));
   }
}
