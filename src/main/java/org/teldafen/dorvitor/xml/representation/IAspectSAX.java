package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.IURAspect;

import java.io.IOException;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * An XML document that replays itself as SAX events. Each representation read while producing the
 * events is added to aUsageDependencies when that list is given.
 */
public interface IAspectSAX extends IURAspect {
   void handleContent(ContentHandler aContentHandler, LexicalHandler aLexicalHandler, List aUsageDependencies)
           throws IOException, SAXException;

   /**
    * Sends the events to the content handler and lexical handler set on aReader.
    */
   default void handleContent(XMLReader aReader, List aUsageDependencies) throws IOException, SAXException {
      LexicalHandler lexical = null;
      try {
         lexical = (LexicalHandler) aReader.getProperty("http://xml.org/sax/properties/lexical-handler");
      }
      catch (SAXException e) {
         // the reader keeps no lexical handler
      }
      handleContent(aReader.getContentHandler(), lexical, aUsageDependencies);
   }
}
