package org.teldafen.dorvitor.mod.pds;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * A test module's endpoint: fpdstest:/x issues its own verb for fpds:/x and answers that response.
 */
public class FPDSTestAccessor extends StandardAccessorImpl {
    public void onRequest(INKFRequestContext context) throws Exception {
        INKFRequest req = context.createRequest("fpds:" + context.getThisRequest().getIdentifier().substring(9));
        req.setVerb(context.getThisRequest().getVerb());
        context.createResponseFrom(context.issueRequestForResponse(req));
    }
}
