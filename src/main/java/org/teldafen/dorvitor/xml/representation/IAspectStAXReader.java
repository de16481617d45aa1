package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.IURAspect;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An XML document read through a new StAX stream reader on each call.
 */
public interface IAspectStAXReader extends IURAspect {
   XMLStreamReader getXMLStreamReader() throws XMLStreamException;
}
