/*
 * Sources the system argument as a DOM and walks the element children of its document element with
 * the XMLUtils sibling helpers. It adds one value per child to a new NVPAspect and responds with
 * that aspect.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.layer1.representation.IAspectNVP;
import org.teldafen.dorvitor.layer1.representation.NVPAspect;
import org.teldafen.dorvitor.xml.representation.IAspectDOM;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Element;

/**
 * Converts an XML document of name/value elements, such as
 * &lt;nvp&gt;&lt;a&gt;1&lt;/a&gt;&lt;b&gt;x&lt;/b&gt;&lt;/nvp&gt;, into an IAspectNVP: each child of
 * the root gives its name and its text.
 */
public class XMLToNVP extends NKFTransreptorImpl {
   public boolean supports(IURRepresentation aFrom, Class aTo) {
      return aTo.isAssignableFrom(IAspectNVP.class);
   }

   protected void transrepresent(INKFConvenienceHelper context) throws Exception {
      IAspectDOM dom = (IAspectDOM) context.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, IAspectDOM.class);
      NVPAspect nvp = new NVPAspect();
      // This is null when the root has no element children, so the loop never runs and the
      // response is an empty NVPAspect.
      Element e = XMLUtils.getFirstChildElement(dom.getReadOnlyDocument().getDocumentElement());
      while (e != null) {
         // A node built without namespace awareness has a null local name, so its node name,
         // prefix included, is used instead. getTextContent joins all descendant text, so a child
         // <a><x>1</x>2</a> gives a the value "12".
         nvp.addValue(e.getLocalName() != null ? e.getLocalName() : e.getNodeName(), e.getTextContent());
         e = XMLUtils.getNextSiblingElement(e);
      }
      context.setResponse(context.createResponseFrom(nvp));
   }
}
