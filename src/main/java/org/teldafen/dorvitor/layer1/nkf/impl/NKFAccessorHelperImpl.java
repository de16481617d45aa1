/*
 * Reports an accessor's asynchronously produced response or exception back to the scheduler. Each
 * outcome is wrapped in a URResult for this helper's own kernel request, so the scheduler can
 * match it to the request that invoked the accessor. Requests issued by the accessor itself still
 * go through the inherited component helper.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.DorviTorExceptionAspect;
import com.ten60.dorvitor.urrequest.IRequestorContext;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.urrequest.URResult;
import com.ten60.dorvitor.util.DorviTorException;

import org.teldafen.dorvitor.layer1.nkf.NKFException;

public class NKFAccessorHelperImpl extends NKFComponentHelperImpl {
   /**
    * Kept here as well as in the superclass because the superclass field is private and both
    * handlers report to it.
    */
   private Scheduler mScheduler;
   private String mClassName;

   public NKFAccessorHelperImpl(Container aContainer, IRequestorContext aContext,
                                Scheduler aScheduler, URRequest aRequest, String aClassName) {
      super(aContainer, aContext, aScheduler, aRequest);
      mScheduler = aScheduler;
      mClassName = aClassName;
   }

   /**
    * A null response is dropped, so nothing reaches the scheduler for this request.
    */
   public void handleAsyncResponse(IURRepresentation aResponse) {
      if (null != aResponse) {
         try {
            URResult result = new URResult(getKernelHelper().getThisKernelRequest(), aResponse);
            mScheduler.receiveAsyncResult(result);

         }
         catch (NKFException ne) {
            // we're really stuck
         }
      }
   }

   /**
    * The Java exception is first wrapped in a DorviTorException carrying the accessor class name
    * and request text, then turned into an exception aspect, so the scheduler receives a
    * representation rather than a thrown object.
    */
   public void handleAsyncException(Exception aException) {
      try {
         DorviTorException ne = new DorviTorException("Unhandled Exception in Accessor",
                 mClassName, getKernelHelper().getThisKernelRequest().toString());
         ne.addCause(aException);
         URResult result = new URResult(getKernelHelper().getThisKernelRequest(),
                 DorviTorExceptionAspect.create(ne));
         mScheduler.receiveAsyncException(result);
      }
      catch (NKFException ne) {
         // we're really stuck
      }
   }
}
