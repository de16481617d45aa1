package org.teldafen.dorvitor.xml.transrepresentation;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Serializes a DOM element as HTML text, as browsers read it (void elements unclosed, script and
 * style text unescaped).
 */
public class SerializedDOMAspect {

	public static void serialize(Element aElement, Writer aWriter) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.METHOD, "html");
		t.transform(new DOMSource(aElement), new StreamResult(aWriter));
	}
}
