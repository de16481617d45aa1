/*
 * Makes the base helper issue its requests through the scheduler. Asynchronous requests are handed
 * to requestAsync and return at once. Synchronous requests block in requestSynch, and only the
 * resource of the returned result is passed back. The scheduler is kept in a field of its own
 * because the superclass constructor is not given it.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urrequest.IRequestorContext;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

public class NKFComponentHelperImpl extends NKFHelperImpl {
   private Scheduler mScheduler;

   public NKFComponentHelperImpl(Container aContainer, IRequestorContext aContext,
                                 Scheduler aScheduler, URRequest aRequest) {
      super(aContainer, aContext, aRequest);
      mScheduler = aScheduler;
   }

   protected void innerIssueAsyncRequest(URRequest aRequest) {
      mScheduler.requestAsync(aRequest);
   }

   protected IURRepresentation innerIssueSyncRequest(URRequest aRequest)
           throws DorviTorException {
      return mScheduler.requestSynch(aRequest).getResource();
   }


}
