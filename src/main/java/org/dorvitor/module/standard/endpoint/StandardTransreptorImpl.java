/*
 * Base class for transreptors. A subclass names its target class with declareToRepresentation and
 * implements onTransrept. transrepresent builds a new helper and NKFRequestContextImpl for each
 * request, runs onTransrept and returns the response set on the helper.
 */
package org.dorvitor.module.standard.endpoint;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.IURTransreptor;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFRequestContextImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFComponentHelperImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;

/**
 * Base transreptor of the newer API: supports a request for the class it declares (or a supertype),
 * from any representation; onTransrept reads it with sourcePrimary.
 */
public abstract class StandardTransreptorImpl implements IURTransreptor {
   private ModuleDefinition mModule;
   private Container mContainer;
   private Class mTo;
   private boolean mThreadSafe;

   public void init(ModuleDefinition aModule, Container aContainer) {
      mModule = aModule;
      mContainer = aContainer;
   }

   protected void declareToRepresentation(Class aClass) {
      mTo = aClass;
   }

   protected void declareThreadSafe() {
      mThreadSafe = true;
   }

   public boolean supports(IURRepresentation aFrom, Class aTo) {
      // The source representation is not checked. The request matches when the declared class is
      // the requested class or a subclass of it. If the declared class is String, requests for
      // Object or CharSequence match but Integer does not. Nothing matches before
      // declareToRepresentation is called.
      return mTo != null && aTo.isAssignableFrom(mTo);
   }

   public abstract void onTransrept(INKFRequestContext aContext) throws Exception;

   public IURRepresentation transrepresent(URRequest aRequest) throws DorviTorException {
      NKFHelperImpl helper = new NKFComponentHelperImpl(mContainer, mModule,
              (Scheduler) mContainer.getComponent(Scheduler.URI), aRequest);
      try {
         onTransrept(new NKFRequestContextImpl(helper));
      }
      catch (Exception e) {
         // Any exception from onTransrept is wrapped with the transreptor's class name as its
         // location.
         throw DorviTorException.wrap("Unhandled Exception in Transreptor", e, getClass().getName());
      }
      // The helper's response is returned as it stands, with no void fallback of the kind
      // StandardAccessorImpl applies.
      return helper.getResponse();
   }
}
