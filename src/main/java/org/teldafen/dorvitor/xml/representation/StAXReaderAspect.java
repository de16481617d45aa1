/*
 * Gives StAX access to XML held as a readable binary stream; each call opens a new input stream
 * and builds a new reader from a newly obtained factory.
 */
package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.IOException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * StAX reading over the bytes of a readable binary stream.
 */
public class StAXReaderAspect implements IAspectStAXReader {
   private IAspectReadableBinaryStream mStream;

   public StAXReaderAspect(IAspectReadableBinaryStream aStream) {
      mStream = aStream;
   }

   public XMLStreamReader getXMLStreamReader() throws XMLStreamException {
      try {
         return XMLInputFactory.newInstance().createXMLStreamReader(mStream.getInputStream());
      }
      catch (IOException e) {
         // The stream's IOException is wrapped because the method may only throw
         // XMLStreamException.
         throw new XMLStreamException(e);
      }
   }
}
