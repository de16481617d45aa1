package org.dorvitor.xml.representation;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * An XML document of the newer API that replays itself as SAX events.
 */
public interface IRepSAX {
   void handleContent(ContentHandler aContentHandler) throws IOException, SAXException;
}
