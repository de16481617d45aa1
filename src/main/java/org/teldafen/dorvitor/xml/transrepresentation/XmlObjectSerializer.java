/*
 * Serializes a representation holding an XMLBeans XmlObject into text. The object is written into
 * an in-memory StringWriter, through a DOM serializer for HTML and through XMLBeans' own save
 * otherwise. The text is wrapped in a StringAspect that keeps the source's MIME type.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectString;
import org.teldafen.dorvitor.layer1.representation.StringAspect;

import java.io.StringWriter;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.IAspectXmlObject;
import org.w3c.dom.Element;

public class XmlObjectSerializer extends NKFTransreptorImpl {
	
	/**
	 * Only sources that already carry an XmlObject aspect are accepted, and all three target types
	 * get the same string aspect.
	 */
	public boolean supports(IURRepresentation aFrom, Class aTo) {
		return (aFrom.hasAspect(IAspectXmlObject.class) &&
				(aTo.isAssignableFrom(IAspectBinaryStream.class) ||
				 aTo.isAssignableFrom(IAspectReadableBinaryStream.class) ||
			     aTo.isAssignableFrom(IAspectString.class)));
	}
	
	protected void transrepresent(INKFConvenienceHelper context) throws Exception {
		IURRepresentation rep = context.source(INKFRequestReadOnly.URI_SYSTEM);
		IAspectXmlObject proxy = (IAspectXmlObject)rep.getAspect(IAspectXmlObject.class);
		String mimetype = rep.getMeta().getMimeType();
		// The match is exact, so a value such as text/html with a charset parameter takes the
		// XMLBeans branch.
		boolean isHTML = mimetype.equals("text/html");
		StringWriter osw = new StringWriter(1024);
		if(isHTML)
		{
			// HTML documents are serialized from their DOM with the SerializedDOMAspect.
			osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			XmlObject xo = proxy.getImmutableXmlObject();
			XmlCursor xc = xo.newCursor();
			// Moves the cursor from the document start to the root element; the first child of the
			// DOM copy made there is cast to Element and serialized.
			xc.toStartDoc();
			xc.toFirstChild();
	        Element docEl = (Element) xc.newDomNode().getFirstChild();
	        xc.dispose();
	        SerializedDOMAspect.serialize(docEl, osw);

		}
		else
		{
			XmlOptions xop = new XmlOptions();
			// Writes the root element itself and not only its contents.
			xop.setSaveOuter();	
			XmlObject xo = proxy.getImmutableXmlObject();
			xo.save(osw, xop);
		}
		osw.flush();
		IURAspect aspect = new StringAspect(osw.toString());
		INKFResponse resp = context.createResponseFrom(aspect);
		resp.setMimeType(mimetype);
		
	}
}
