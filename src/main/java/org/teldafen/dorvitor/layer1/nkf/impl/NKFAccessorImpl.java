/*
 * Turns a kernel request into a call of processRequest: requestResource refuses request types
 * outside the supported mask, builds a new helper for this one request, runs the subclass and
 * takes the helper's response. init must run before any request, because the helper and the
 * scheduler lookup both use the container and module that init stores. Any exception from
 * processRequest comes out wrapped as a DorviTorException that names the accessor class.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURAccessor;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.VoidAspect;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;

/**
 * Base accessor: answers the request types in its mask (1 source, 2 sink, 4 exists, 8 delete) by
 * calling processRequest with a helper. An accessor that sets no response answers void, unless it
 * issued async requests: then a listener's response answers later.
 */
public abstract class NKFAccessorImpl implements IURAccessor {
   private int mCost;
   private boolean mThreadSafe;
   private int mSupportedTypes;
   private ModuleDefinition mModule;
   private Container mContainer;

   public NKFAccessorImpl(int aCost, boolean aThreadSafe, int aSupportedTypes) {
      mCost = aCost;
      mThreadSafe = aThreadSafe;
      mSupportedTypes = aSupportedTypes;
   }

   public NKFAccessorImpl(boolean aThreadSafe, int aSupportedTypes) {
      this(0, aThreadSafe, aSupportedTypes);
   }

   public void init(ModuleDefinition aModule, Container aContainer) {
      mModule = aModule;
      mContainer = aContainer;
   }

   public ModuleDefinition getModule() {
      return mModule;
   }

   public Container getContainer() {
      return mContainer;
   }

   public Scheduler getScheduler() {
      return (Scheduler) mContainer.getComponent(Scheduler.URI);
   }

   protected void declareThreadSafe() {
      mThreadSafe = true;
   }

   public abstract void processRequest(INKFConvenienceHelper aHelper) throws Exception;

   public IURRepresentation requestResource(URRequest aRequest) throws DorviTorException {
      // Bitwise test. With a mask of 3, source (1) and sink (2) are accepted, but an exists
      // request (4) gives 4 & 3 = 0 and is refused before processRequest runs.
      if ((aRequest.getType() & mSupportedTypes) == 0) {
         throw new DorviTorException("Unsupported request type",
                 "request type " + aRequest.getType() + " is not supported by " + getClass().getName(), aRequest.toString());
      }
      // A new helper on every call, so the response and collected dependencies of one request
      // never carry over into the next.
      NKFAccessorHelperImpl helper = new NKFAccessorHelperImpl(mContainer, mModule, getScheduler(), aRequest,
              getClass().getName());
      try {
         processRequest(helper);
      }
      catch (Exception e) {
         throw DorviTorException.wrap("Unhandled Exception in Accessor", e, getClass().getName());
      }
      IURRepresentation result = helper.getResponse();
      // A null result passes through only when the helper reports async sub-requests; otherwise a
      // missing response becomes a void representation.
      if (result == null && !helper.isAsync()) {
         result = VoidAspect.create();
      }
      return result;
   }
}
