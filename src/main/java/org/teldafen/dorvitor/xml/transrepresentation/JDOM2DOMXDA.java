/*
 * Converts a representation holding a JDOM document into one that also carries a DOMXDAAspect, by
 * writing the JDOM tree out as a W3C DOM Document with JDOM's DOMOutputter. transrepresent runs
 * through the NKF helper. It reads the source from the request's system argument and sets a
 * response that is started from that source, with the new aspect added.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.jdom.output.DOMOutputter;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IAspectDOM;
import org.teldafen.dorvitor.xml.representation.IAspectJDOM;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;

/**
 * Converts a JDOM representation to a DOMXDAAspect.
 * 
 */
public class JDOM2DOMXDA extends NKFTransreptorImpl {
   /**
    * The request matches when IXAspect or IAspectDOM can be assigned to aTo, which includes either
    * of those interfaces themselves.
    */
   public boolean supports(IURRepresentation aFrom, Class aTo) {
      return aFrom.hasAspect(IAspectJDOM.class)
          && (aTo.isAssignableFrom(IXAspect.class) || aTo
              .isAssignableFrom(IAspectDOM.class));
   }

   protected void transrepresent(INKFConvenienceHelper context) throws Exception {
      // The source representation arrives as the value of the request argument named by
      // URI_SYSTEM.
      IURRepresentation from = context.getThisRequest().getArgumentValue(INKFRequestReadOnly.URI_SYSTEM);

      IAspectJDOM jdaa = (IAspectJDOM) from.getAspect(IAspectJDOM.class);
      DOMOutputter dout = new DOMOutputter();
      // DOMOutputter builds a new DOM tree from the JDOM document and leaves the JDOM document as
      // it was.
      Document doc = dout.output(jdaa.getReadOnlyDocument());
      DOMXDAAspect dxa = new DOMXDAAspect(new DOMXDA(doc, false));
      // The response is started from the source representation, and the DOM aspect is added to it
      // before it is set.
      INKFResponse resp = context.createResponseFrom(from);
      resp.addAspect(dxa);
      context.setResponse(resp);
   }
}
