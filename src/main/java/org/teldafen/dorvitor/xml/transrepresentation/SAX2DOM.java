/*
 * Turns a SAX-event representation into a DOMXDAAspect by a text round trip. The SAX aspect drives
 * its events into a serializer that writes XML text, and that text is then parsed back into a DOM
 * Document. Each representation the SAX aspect places in the usage list becomes a dependency of
 * the result's meta, on top of the source the meta is built from. The source's aspects are added
 * after the new one.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.util.DorviTorException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.representation.MultiRepresentationImpl;
import org.teldafen.dorvitor.layer1.transrepresentation.SimpleTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IAspectSAX;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SAX2DOM extends SimpleTransreptorImpl {
   public boolean supports(IURRepresentation aFrom, Class aTo) {
      return aFrom.hasAspect(IAspectSAX.class)
          && aTo.isAssignableFrom(IXAspect.class);
   }

   public IURRepresentation transrepresent(IURRepresentation aFrom) throws DorviTorException {
      try {
         IAspectSAX sax = (IAspectSAX) aFrom.getAspect(IAspectSAX.class);

         StringWriter sw = new StringWriter(1024);
         // The default output properties for the xml method make the serializer write XML markup
         // into the StringWriter set on it below.
         Properties properties = OutputPropertiesFactory.getDefaultMethodProperties("xml");
         Serializer serializer = SerializerFactory.getSerializer(properties);

         serializer.setWriter(sw);
         // asContentHandler exposes the serializer as a SAX ContentHandler, so every event that
         // reaches this handler is written to sw as text.
         ContentHandler contentHandler = serializer.asContentHandler();
         List usageDependencies = new ArrayList(8);
         // The reader is handed to the SAX aspect with the serializer already installed as its
         // content handler. It must be configured before handleContent is called.
         XMLReader xr = XMLReaderFactory.createXMLReader();
         xr.setContentHandler(contentHandler);
         // sw is read only after handleContent returns, since the text is complete only once all
         // events have been serialized. Items the aspect adds to usageDependencies must be
         // IURRepresentation instances, because the loop below casts each one.
         sax.handleContent(xr, usageDependencies);
         StringReader sr = new StringReader(sw.toString());
         Document d = XMLUtils.getInstance().parse(sr);

         DOMXDA domXDA = new DOMXDA(d, false);
         IURAspect aspect = new DOMXDAAspect(domXDA);
         DependencyMeta meta = new DependencyMeta(aFrom, 32);

         Iterator i = usageDependencies.iterator();
         while (i.hasNext()) {
            IURRepresentation dependency = (IURRepresentation) i.next();
            meta.addDependency(dependency);
         }

         MultiRepresentationImpl rep = new MultiRepresentationImpl(meta, 2);
         rep.addAspect(aspect);
         rep.addAspectsOf(aFrom);
         return rep;

      } catch (Exception e) {
         // Any failure is reported as a DorviTorException with the original exception as its
         // cause, including a failed parse of the serialised text.
         DorviTorException ke = new DorviTorException("Unhandled Exception in SAX2DOM");
         ke.addCause(e);
         throw ke;
      }
   }
}
