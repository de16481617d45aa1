/*
 * Base class for endpoints. requestResource wraps each kernel request in a new component helper
 * and NKFRequestContextImpl, then runs onRequest. It returns the response the handler set on the
 * helper, or a void representation when none was set. onRequest checks the verb against the
 * declared bit mask and dispatches to the matching handler. The default handlers answer nothing,
 * except onMeta. init must run before requestResource because the helper is built from the module
 * and container it stores.
 */
package org.dorvitor.module.standard.endpoint;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURAccessor;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.VoidAspect;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFRequestContextImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFComponentHelperImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;

/**
 * Base endpoint of the newer API: onRequest dispatches each supported verb (1 source by default)
 * to onSource, onSink, onExists, onDelete or onMeta.
 */
public abstract class StandardAccessorImpl implements IURAccessor {
   private ModuleDefinition mModule;
   private Container mContainer;
   private boolean mThreadSafe;
   /**
    * A bit mask of verbs; declaring 3 (1|2) enables both source and sink.
    */
   private int mVerbs = URRequest.RQT_SOURCE;
   private Class mSourceRepresentation;

   public void init(ModuleDefinition aModule, Container aContainer) {
      mModule = aModule;
      mContainer = aContainer;
   }

   protected void declareThreadSafe() {
      mThreadSafe = true;
   }

   protected void declareSupportedVerbs(int aVerbs) {
      mVerbs = aVerbs;
   }

   /** the class of what onSource answers; only recorded */
   protected void declareSourceRepresentation(Class aClass) {
      mSourceRepresentation = aClass;
   }

   public IURRepresentation requestResource(URRequest aRequest) throws DorviTorException {
      NKFHelperImpl helper = new NKFComponentHelperImpl(mContainer, mModule,
              (Scheduler) mContainer.getComponent(Scheduler.URI), aRequest);
      try {
         onRequest(new NKFRequestContextImpl(helper));
      }
      catch (Exception e) {
         // Any exception from onRequest, including an NKFException, is wrapped with the endpoint's
         // class name as its location.
         throw DorviTorException.wrap("Unhandled Exception in Endpoint", e, getClass().getName());
      }
      IURRepresentation result = helper.getResponse();
      // A handler that made no response yields a void representation, never null.
      return result != null ? result : VoidAspect.create();
   }

   public void onRequest(INKFRequestContext aContext) throws Exception {
      int verb = aContext.getThisRequest().getVerb();
      // Meta passes the check whatever the mask holds. With the default mask 1, a sink request
      // (2&1 = 0) is rejected, while a meta request (256) goes through.
      if ((verb & mVerbs) == 0 && verb != URRequest.RQT_META) {
         throw new NKFException("Unsupported verb", "verb " + verb + " is not supported by " + getClass().getName(), null);
      }
      switch (verb) {
         case URRequest.RQT_SINK:
            onSink(aContext);
            break;
         case URRequest.RQT_EXISTS:
            onExists(aContext);
            break;
         case URRequest.RQT_DELETE:
            onDelete(aContext);
            break;
         case URRequest.RQT_META:
            onMeta(aContext);
            break;
         // Source, and any other verb that passed the mask check but has no case here, go to
         // onSource.
         default:
            onSource(aContext);
      }
   }

   public void onSource(INKFRequestContext aContext) throws Exception {
   }

   public void onSink(INKFRequestContext aContext) throws Exception {
   }

   public void onExists(INKFRequestContext aContext) throws Exception {
   }

   public void onDelete(INKFRequestContext aContext) throws Exception {
   }

   /** answers the endpoint's class name */
   public void onMeta(INKFRequestContext aContext) throws Exception {
      aContext.createResponseFrom(getClass().getName());
   }
}
