/*
 * Builds XML text from name-value pairs: a root nvp element that holds one child element per
 * value, each named after its pair's name. The text goes into a StringAspect, and the response is
 * built from that aspect with mime type text/xml. supports offers this for requests for either
 * binary stream aspect type.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.util.DorviTorException;

import java.util.Iterator;

import org.jdom.Verifier;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.layer1.representation.IAspectNVP;
import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;

/**
 * Converts an IAspectNVP into an XML document as an IAspectBinaryStream.
 * 
 */

public class NVPToXMLBinaryStream extends NKFTransreptorImpl {
   public boolean supports(IURRepresentation aFrom, Class aTo) {
      return aFrom.hasAspect(IAspectNVP.class)
          && (aTo.isAssignableFrom(IAspectBinaryStream.class) || aTo
              .isAssignableFrom(IAspectReadableBinaryStream.class));
   }

   protected void transrepresent(INKFConvenienceHelper context) throws Exception {
      IAspectNVP nvp = (IAspectNVP) context.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, IAspectNVP.class);
      Iterator nameIterator = nvp.getNames().iterator();
      StringBuffer sb = new StringBuffer();
      sb.append("<nvp>");
      while (nameIterator.hasNext()) {
         String name = (String) nameIterator.next();
         // Verifier.checkElementName returns null for a legal XML element name and a message
         // otherwise. Names go into the tags unescaped, so an illegal name such as "1a" or "a b"
         // stops the whole conversion with a DorviTorException instead of producing broken markup.
         String nameProblem = Verifier.checkElementName(name);
         if (nameProblem != null) {
            throw new DorviTorException("Invalid element name [" + XMLUtils.escape(name) + "]: " + nameProblem);
         }
         // A name with two values, for example x with "1" and "2", gives <x>1</x><x>2</x>. A name
         // with no values gives nothing, and an empty NVP gives just <nvp></nvp>. Only the values
         // pass through XMLUtils.escape.
         Iterator valueIterator = nvp.getValues(name).iterator();
         while (valueIterator.hasNext()) {
            String value = (String) valueIterator.next();
            sb.append("<" + name + ">" + XMLUtils.escape(value) + "</" + name + ">");
         }
      }
      sb.append("</nvp>");
      StringAspect sa = new StringAspect(sb.toString());
      INKFResponse resp = context.createResponseFrom(sa);
      // The mime type is set on the response itself, and it labels the built text as XML.
      resp.setMimeType("text/xml");
      context.setResponse(resp);
   }
}
