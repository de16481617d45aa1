/*
 * Turns the request's system argument into a JDOM representation. supports accepts a source with a
 * DOM or binary stream aspect when the requested class can hold a JDOMAspect. transrepresent asks
 * the kernel for the argument's DOM aspect, copies that DOM into a new JDOM document with
 * DOMBuilder, and adds it to a response built from the argument itself.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;

import org.jdom.input.DOMBuilder;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.IAspectDOM;
import org.teldafen.dorvitor.xml.representation.JDOMAspect;

/**
 * Converts an XML representation (a DOM, or bytes parsed to one) to a JDOMAspect.
 */
public class DOM2JDOM extends NKFTransreptorImpl {
   public boolean supports(IURRepresentation aFrom, Class aTo) {
      return (aFrom.hasAspect(IAspectDOM.class) || aFrom.hasAspect(IAspectBinaryStream.class)) && aTo.isAssignableFrom(JDOMAspect.class);
   }

   protected void transrepresent(INKFConvenienceHelper context) throws Exception {
      IAspectDOM dom = (IAspectDOM) context.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, IAspectDOM.class);
      INKFResponse resp = context.createResponseFrom(context.getThisRequest().getArgumentValue(INKFRequestReadOnly.URI_SYSTEM));
      // The DOM is only read here, because DOMBuilder builds a separate JDOM tree from it.
      resp.addAspect(new JDOMAspect(new DOMBuilder().build(dom.getReadOnlyDocument())));
      context.setResponse(resp);
   }
}
