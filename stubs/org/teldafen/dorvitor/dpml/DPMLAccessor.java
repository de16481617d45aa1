// Stand-in for the DPML runtime behind active:dpml (no served package runs DPML), as the installer
// calls it with its rollback programs: it does not run the program given as operand but answers the
// rollback state, its state argument (else a new <rollback/>) with a <call> added that records the
// program and the URI of each other argument.
package org.teldafen.dorvitor.dpml;

import com.ten60.dorvitor.urrequest.URRequest;

import java.io.StringReader;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IAspectDOM;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xda.DOMXDA;

/**
 * Answers active:dpml+operand@PROGRAM[+state@STATE]+NAME@URI... with the rollback state.
 */
public class DPMLAccessor extends NKFAccessorImpl {
   public DPMLAccessor() {
      super(1, true, URRequest.RQT_SOURCE);
   }

   public void processRequest(INKFConvenienceHelper aContext) throws Exception {
      DOMXDA state = aContext.exists("this:param:state")
              ? new DOMXDA(((IAspectDOM) aContext.sourceAspect("this:param:state", IAspectDOM.class)).getReadOnlyDocument(), true)
              : new DOMXDA(XMLUtils.getInstance().parse(new StringReader("<rollback/>")));
      state.appendPath("/*", "call", null);
      String[] args = aContext.getThisRequest().getURI().split("\\+");
      for (int i = 1; i < args.length; i++) {
         String name = args[i].split("@", 2)[0];
         if (!name.equals("state")) {
            state.appendPath("/*/call[last()]", name, aContext.getThisRequest().getArgument(name));
         }
      }
      INKFResponse response = aContext.createResponseFrom(new DOMXDAAspect(state));
      response.setMimeType("text/xml");
   }
}
