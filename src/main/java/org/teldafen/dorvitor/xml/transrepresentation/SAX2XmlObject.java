/*
 * Builds an XMLBeans XmlObject from a SAX-event representation by delivering the events straight
 * into an XmlSaxHandler, with no intermediate text. The new XmlObjectAspect goes into a fresh
 * representation whose meta is built from the source. Every representation the SAX aspect reports
 * as used is added to that meta as a dependency, and the source's aspects are added after the new
 * one.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.util.DorviTorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlSaxHandler;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.representation.MultiRepresentationImpl;
import org.teldafen.dorvitor.layer1.transrepresentation.SimpleTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.IAspectSAX;
import org.teldafen.dorvitor.xml.representation.IAspectXmlObject;
import org.teldafen.dorvitor.xml.representation.XmlObjectAspect;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SAX2XmlObject extends SimpleTransreptorImpl {
   public boolean supports(IURRepresentation aFrom, Class aTo) {
      return aFrom.hasAspect(IAspectSAX.class)
          && aTo.isAssignableFrom(IAspectXmlObject.class);
   }

   public IURRepresentation transrepresent(IURRepresentation aFrom) throws DorviTorException {
      try {
         IAspectSAX sax = (IAspectSAX) aFrom.getAspect(IAspectSAX.class);
         List usageDependencies = new ArrayList(8);

         // The handler's content and lexical handlers both feed the same XmlSaxHandler, which
         // assembles the XmlObject as events arrive.
         XmlSaxHandler xsh = XmlObject.Factory.newXmlSaxHandler();
         XMLReader xr = XMLReaderFactory.createXMLReader();
         xr.setContentHandler(xsh.getContentHandler());
         // The lexical handler is registered through the standard SAX property so that comments
         // and CDATA boundaries also reach XMLBeans. If the reader does not recognise or support
         // this property, setProperty throws, and the catch below wraps that failure.
         xr.setProperty("http://xml.org/sax/properties/lexical-handler", xsh.getLexicalHandler());
         sax.handleContent(xr, usageDependencies);

         // getObject is called only after handleContent has delivered all events, when the handler
         // holds the complete document.
         XmlObject xo = xsh.getObject();

         IURAspect aspect = new XmlObjectAspect(xo);
         DependencyMeta meta = new DependencyMeta(aFrom, 32);

         // Each collected item is cast to IURRepresentation, so the SAX aspect must place only
         // representations in the list.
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
         // cause.
         DorviTorException ke = new DorviTorException("Unhandled Exception in SAX2XmlObject");
         ke.addCause(e);
         throw ke;
      }
   }
}
