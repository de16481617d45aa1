/*
 * Gives a JDOM-backed representation a SAX aspect. It fetches the source through the NKF helper,
 * wraps its read-only JDOM document in a JDOMSAXAspect, and responds with the source plus that
 * aspect.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.IAspectJDOM;
import org.teldafen.dorvitor.xml.representation.IAspectSAX;
import org.teldafen.dorvitor.xml.representation.JDOMSAXAspect;

/**
 * Converts a JDOM representation to a SAX representation.
 * 
 */

public class JDOM2SAX extends NKFTransreptorImpl {
   public boolean supports(IURRepresentation aFrom, Class aTo) {
      return aFrom.hasAspect(IAspectJDOM.class)
          && aTo.isAssignableFrom(IAspectSAX.class);
   }

   protected void transrepresent(INKFConvenienceHelper context) throws Exception {
      // The source is fetched with context.source, naming IAspectJDOM as the aspect wanted, rather
      // than being read straight from the argument value.
      IURRepresentation from = context.source(INKFRequestReadOnly.URI_SYSTEM, IAspectJDOM.class);
      IAspectJDOM jda = (IAspectJDOM) from.getAspect(IAspectJDOM.class);

      // The SAX aspect is built directly from the read-only JDOM document, with no serialising
      // step in this method.
      JDOMSAXAspect jdsa = new JDOMSAXAspect(jda.getReadOnlyDocument());

      INKFResponse resp = context.createResponseFrom(from);
      resp.addAspect(jdsa);
      context.setResponse(resp);
   }
}
