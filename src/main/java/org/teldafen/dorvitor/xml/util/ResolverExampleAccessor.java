package org.teldafen.dorvitor.xml.util;

import com.ten60.dorvitor.urii.aspect.IAspectString;
import com.ten60.dorvitor.urrequest.URRequest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Example of the resolvers, active:xmlResolverExample+operand@DOC+operator@XSLT+location@literal:LINE:COLUMN:
 * parses DOC with NKFEntityResolver (external entities through the kernel), maps LINE:COLUMN of DOC
 * to an XPath with LocationToXPathHandler (parsing again with NKFCatalogEntityResolver), then runs
 * XSLT (loaded, with its xsl:include, through NKFURIResolver) on DOC with that XPath as parameter
 * "xpath".
 */
public class ResolverExampleAccessor extends NKFAccessorImpl {

	public ResolverExampleAccessor() {
		super(4, false, URRequest.RQT_SOURCE);
	}

	public void processRequest(INKFConvenienceHelper aHelper) throws Exception {
		// the arguments as URIs, relative ones resolved against the request's CWU
		String doc = ((NKFHelperImpl) aHelper).resolve("this:param:operand");
		String xslt = ((NKFHelperImpl) aHelper).resolve("this:param:operator");
		String location = ((IAspectString) aHelper.sourceAspect("this:param:location", IAspectString.class)).getString();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		NKFEntityResolver resolver = new NKFEntityResolver(aHelper);
		db.setEntityResolver(resolver);
		Document d = db.parse(input(resolver, doc));

		LocationToXPathHandler handler = new LocationToXPathHandler(d);
		handler.addLocatorTest(location);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		NKFCatalogEntityResolver catalogResolver = new NKFCatalogEntityResolver(aHelper);
		reader.setEntityResolver(catalogResolver);
		reader.setContentHandler(handler);
		reader.parse(input(catalogResolver, doc));

		// relative hrefs in the XSLT resolve against the current working URI
		aHelper.setCWU(xslt);
		NKFURIResolver uriResolver = new NKFURIResolver(aHelper);
		TransformerFactory tf = TransformerFactory.newInstance();
		tf.setURIResolver(uriResolver);
		Source style = uriResolver.resolve(xslt, null);
		style.setSystemId(xslt);
		Transformer t = tf.newTransformer(style);
		t.setParameter("xpath", handler.getXPathForLocation(location));
		DOMResult result = new DOMResult();
		t.transform(new DOMSource(d, doc), result);
		INKFResponse response = aHelper.createResponseFrom(new DOMXDAAspect(new DOMXDA((Document) result.getNode(), false)));
		response.setMimeType("text/xml");
	}

	private static InputSource input(EntityResolver aResolver, String aURI) throws Exception {
		InputSource result = aResolver.resolveEntity(null, aURI);
		result.setSystemId(aURI);
		return result;
	}
}
