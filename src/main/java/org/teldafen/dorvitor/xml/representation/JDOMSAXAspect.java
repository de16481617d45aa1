/*
 * Replays a JDOM document as SAX events to the given content and lexical handlers; a new outputter
 * per call lets the same document be replayed any number of times.
 */
package org.teldafen.dorvitor.xml.representation;

import java.io.IOException;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.SAXOutputter;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * The SAX aspect of a JDOM document: replays it as SAX events.
 */
public class JDOMSAXAspect implements IAspectSAX {
   private Document mDocument;

   public JDOMSAXAspect(Document aDocument) {
      mDocument = aDocument;
   }

   public void handleContent(ContentHandler aContentHandler, LexicalHandler aLexicalHandler, List aUsageDependencies)
           throws IOException, SAXException {
      SAXOutputter out = new SAXOutputter(aContentHandler);
      out.setLexicalHandler(aLexicalHandler);
      try {
         out.output(mDocument);
      }
      catch (JDOMException e) {
         // JDOMException is wrapped because the interface only allows IOException and
         // SAXException.
         throw new SAXException(e);
      }
   }
}
