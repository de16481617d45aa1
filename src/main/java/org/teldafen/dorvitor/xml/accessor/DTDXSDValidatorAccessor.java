/*
 * Checks an XML operand against a DTD or an XSD given as the operator, using a validating,
 * namespace-aware SAX parser. The helper's type picks the mode. For a DTD, the operator's bytes
 * are placed in front of the serialized operand, so the parser reads the DTD inline. For an XSD,
 * the operator's URI is passed to the parser as a schema location, keyed by the schema's
 * targetNamespace when it has one. XSDValidatorHandler receives the parse, and the document it
 * builds is returned as a text/xml representation.
 */
package org.teldafen.dorvitor.xml.accessor;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.xml.sax.InputSource;

/**
 * Validates the operand document against a DTD or XSD supplied as the operator.
 * See...
 * http://apache.org/xml/features/validation/schema
 * http://apache.org/xml/features/nonvalidating/load-external-dtd
 * http://apache.org/xml/properties/schema/external-schemaLocation
 * http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation
 */
public class DTDXSDValidatorAccessor extends XAccessor {

	public DTDXSDValidatorAccessor() {
		// the DTD / XSD is the operator, the document to validate is the operand
		declareArgument("operator", true, false);
		declareArgument("operand", true, true);
	}

	public IURRepresentation source(XAHelper aHelper) throws Exception {
		boolean xmlschema = false;
		// Only the exact type "validateXSD" selects schema mode; any other type falls through to
		// DTD mode.
		if(aHelper.getType().equals("validateXSD"))
			xmlschema = true;
		StringBuffer sb = new StringBuffer(2 * 1024);
		StringWriter sw = new StringWriter();
		if(!xmlschema) {
			// the DTD is placed in front of the document
			IAspectBinaryStream dtd = (IAspectBinaryStream) aHelper.getOperator(IAspectBinaryStream.class).getAspect(IAspectBinaryStream.class);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dtd.write(baos);
			// ByteArrayOutputStream.toString() decodes with the platform default charset, so a DTD
			// in a different encoding could be misread.
			sb.append(baos.toString());
			sb.append("\n");
		}
		aHelper.getOperand().getXDA().serialize(sw, false); // Just slap it on the end
		sb.append(sw.toString());
		StringReader reader = new StringReader(sb.toString());
		InputSource docisource = new InputSource(reader);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/validation", true);
		// External general and parameter entities stay off even though the external DTD may load.
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", true);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
		if(xmlschema) {
			spf.setFeature("http://apache.org/xml/features/validation/schema", true);
		}
		spf.setNamespaceAware(true);
		spf.setValidating(true);
		SAXParser sp = spf.newSAXParser();
		IXAspect opt = null;
		String operatorURI = null;
		if(xmlschema) {
			opt = aHelper.getOperator();
			operatorURI = aHelper.getURI("operator").toString();
			// The namespaced property takes pairs of the form "namespace location", which is why
			// targetns and operatorURI are joined with one space; a schema without a
			// targetNamespace needs the no-namespace property instead.
			if(opt.getXDA().isTrue("/*/@targetNamespace")) {
				String targetns = opt.getXDA().getText("/*/@targetNamespace", true);
				sp.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", targetns + " " + operatorURI);
			} else {
				sp.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", operatorURI);
			}
		}
		// In DTD mode both operatorURI and the schema XDA reach the handler as null.
		XSDValidatorHandler xvh = new XSDValidatorHandler(aHelper, operatorURI, opt != null ? opt.getXDA() : null);
		sp.parse(docisource, xvh);
		IURMeta meta = aHelper.getDependencyMeta("text/xml", 32);
		DOMXDA xda = new DOMXDA(xvh.getDocument());
		return DOMXDAAspect.create(meta, xda);
	}

}
