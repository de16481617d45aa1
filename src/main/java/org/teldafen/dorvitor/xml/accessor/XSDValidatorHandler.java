/*
 * A SAX handler that records validation errors and warnings as elements of its own DOM document
 * instead of throwing. It also resolves entities: the operator's own system ID is answered by
 * serializing the operator XDA already held, while any other ID is sourced through XAHelper as a
 * readable binary stream. getDocument belongs after parsing, since it derives the valid attribute
 * from the errors recorded so far. Fatal errors are not overridden, so DefaultHandler still throws
 * them.
 */
package org.teldafen.dorvitor.xml.accessor;

import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.util.DorviTorException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the result of a validation in a document such as
 * &lt;validation valid="false"&gt;&lt;error line="2" column="9"&gt;message&lt;/error&gt;&lt;/validation&gt;
 * (errors and warnings, not thrown). A DTD or schema the parser asks for is sourced through the
 * kernel; the schema at the operator URI is read from the operator document already held.
 */
public class XSDValidatorHandler extends DefaultHandler {
	private XAHelper mHelper;
	private String mOperatorURI;
	private IXDAReadOnly mOperator;
	private Document mDocument = XMLUtils.newDocument();
	/**
	 * The root exists from construction, so callbacks can append to it before anything else is set
	 * up.
	 */
	private Element mRoot = (Element) mDocument.appendChild(mDocument.createElement("validation"));

	public XSDValidatorHandler(XAHelper aHelper, String aOperatorURI, IXDAReadOnly aOperator) {
		mHelper = aHelper;
		mOperatorURI = aOperatorURI;
		mOperator = aOperator;
	}

	public Document getDocument() {
		// Only error elements decide validity; one warning and zero errors still gives
		// valid="true". The attribute is recomputed on every call.
		mRoot.setAttribute("valid", Boolean.toString(mRoot.getElementsByTagName("error").getLength() == 0));
		return mDocument;
	}

	public InputSource resolveEntity(String aPublicId, String aSystemId) throws IOException {
		InputSource result;
		// Without an operator document every ID, including the operator's, is sourced through the
		// helper.
		if (mOperator != null && aSystemId.equals(mOperatorURI)) {
			StringWriter sw = new StringWriter();
			// The held operator is serialized to text so the parser reads it without another
			// resource request.
			mOperator.serialize(sw, false);
			result = new InputSource(new StringReader(sw.toString()));
		} else {
			try {
				IAspectReadableBinaryStream rbs = (IAspectReadableBinaryStream) mHelper.getResource(URI.create(aSystemId),
						IAspectReadableBinaryStream.class).getAspect(IAspectReadableBinaryStream.class);
				result = new InputSource(rbs.getInputStream());
			} catch (DorviTorException e) {
				// resolveEntity may only throw IOException here, so the sourcing failure is
				// wrapped with the ID that failed.
				throw new IOException("Resource " + aSystemId + " could not be resolved", e);
			}
		}
		// Setting the system ID lets relative references inside the resolved resource resolve
		// against it and names it in parser messages.
		result.setSystemId(aSystemId);
		return result;
	}

	public void error(SAXParseException e) {
		report("error", e);
	}

	public void warning(SAXParseException e) {
		report("warning", e);
	}

	private void report(String aKind, SAXParseException e) {
		// Reports are appended in callback order; line and column are whatever the parser
		// supplies, which SAX gives as -1 when unknown.
		Element report = (Element) mRoot.appendChild(mDocument.createElement(aKind));
		report.setAttribute("line", Integer.toString(e.getLineNumber()));
		report.setAttribute("column", Integer.toString(e.getColumnNumber()));
		report.setTextContent(e.getMessage());
	}
}
