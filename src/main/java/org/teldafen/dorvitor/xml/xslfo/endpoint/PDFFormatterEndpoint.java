/*
 * Renders an XSL-FO operand to PDF with Apache FOP and returns the PDF bytes as the response.
 * onSource first sets the current working URI to the operand, then builds a FopFactory with a URI
 * resolver tied to the request context and an optional strict user configuration. It feeds the
 * operand into FOP's default SAX handler, either by replaying a SAX representation or by an
 * identity transform of a byte stream. FOP writes into an in-memory buffer whose bytes become the
 * application/pdf response.
 */
package org.teldafen.dorvitor.xml.xslfo.endpoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationUtil;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.representation.IRepSAX;
import org.dorvitor.xml.representation.RepSAXFilter;
import org.dorvitor.xml.util.NKFEntityResolver;
import org.dorvitor.xml.util.NKFURIResolver;
import org.w3c.dom.Document;
import org.xml.sax.helpers.XMLFilterImpl;

public class PDFFormatterEndpoint extends StandardAccessorImpl {

	public void onSource(INKFRequestContext aContext) throws Exception {
		// Resolve relative references against the operand's location
    	aContext.setCWU(aContext.getThisRequest().getArgumentValue("operand"));

		URIResolver resolver = new NKFURIResolver(aContext);

		FopFactory fopFactory = FopFactory.newInstance();
		
		// Optional FOP user configuration
		if (aContext.getThisRequest().argumentExists("config"))
		{
	        // Under strict validation, errors in the supplied configuration raise exceptions
	        // instead of being ignored.
	        fopFactory.setStrictUserConfigValidation(true);
			Document configDoc = (Document) aContext.source("arg:config", Document.class);
            // The "config" argument is sourced as a DOM document, and its root element becomes the
            // FOP configuration.
            Configuration cfg = ConfigurationUtil.toConfiguration(configDoc.getDocumentElement());			
			fopFactory.setUserConfig(cfg);
		}
		
		// Use NK to resolve URIs
		fopFactory.setURIResolver(resolver);

		// 4096 is only the starting capacity, and the buffer grows as FOP writes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

		FOUserAgent userAgent = new FOUserAgent(fopFactory); 

		// Specific font base URI
		if (aContext.getThisRequest().argumentExists("fontpath"))
			userAgent.setFontBaseURL(aContext.getThisRequest().getArgumentValue("fontpath"));
		
		// This Fop writes its output into baos, so the whole PDF ends up in memory.
		Fop fop = fopFactory.newFop("application/pdf", userAgent, baos);
		
		Object operand = aContext.source("arg:operand"); 

		Object resOut = null;

		// SAX operands are replayed event by event, while any other operand is sourced again as a
		// binary stream.
		if (operand instanceof IRepSAX) {
			IRepSAX sax = (IRepSAX)operand;
			XMLFilterImpl filter = new XMLFilterImpl();
			filter.setContentHandler(fop.getDefaultHandler());
			filter.setEntityResolver(new NKFEntityResolver(aContext));
			// Events pass through the filter, which carries the entity resolver, and reach FOP's
			// default handler.
			new RepSAXFilter(filter, sax).handleContent(fop.getDefaultHandler());
		} else {
			IReadableBinaryStreamRepresentation bsr = (IReadableBinaryStreamRepresentation) aContext.source("arg:operand", IReadableBinaryStreamRepresentation.class);
			// Identity transform of the operand stream into FOP
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();  
			// try-with-resources closes the stream even when the transform throws.
			try (InputStream is = bsr.getInputStream()) {
				Source src = new StreamSource(is);
				Result res = new SAXResult(fop.getDefaultHandler());
				transformer.transform(src, res);
			}
		}
		// The PDF bytes are complete only once the operand has been fed into FOP, so the array is
		// copied after it.
		resOut = new ByteArrayRepresentation(baos.toByteArray());

		INKFResponse resp = aContext.createResponseFrom(resOut);
		resp.setMimeType("application/pdf");

	}

}
