package org.dorvitor.xml.representation;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX document replayed through a filter: the events of aSource reach the filter's own content
 * handler, or the consumer's when the filter has none.
 */
public class RepSAXFilter implements IRepSAX {
   private XMLFilterImpl mFilter;
   private IRepSAX mSource;

   public RepSAXFilter(XMLFilterImpl aFilter, IRepSAX aSource) {
      mFilter = aFilter;
      mSource = aSource;
   }

   public void handleContent(ContentHandler aContentHandler) throws IOException, SAXException {
      if (mFilter.getContentHandler() == null) {
         mFilter.setContentHandler(aContentHandler);
      }
      mSource.handleContent(mFilter);
   }
}
