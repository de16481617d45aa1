/*
 * Base class for transports that the container drives. init must run before start, because start
 * reads the stored module and container. start builds a root source request identified as
 * "transport:" plus getDescription(). It wraps that request in a component helper, together with
 * the container's Scheduler, and only then calls startTransport. This order lets a subclass use
 * getContext() while it starts. getContext() returns null until start has run.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urrequest.URRequest;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;

/**
 * Base transport: started and stopped by the container; issues requests through getContext().
 */
public abstract class NKFTransportImpl {
   private ModuleDefinition mModule;
   private Container mContainer;
   private NKFHelperImpl mContext;

   public void init(ModuleDefinition aModule, Container aContainer) {
      mModule = aModule;
      mContainer = aContainer;
   }

   public abstract String getDescription();

   protected abstract void startTransport() throws Exception;

   protected abstract void stopTransport() throws Exception;

   public void start() throws Exception {
      URRequest root = new URRequest(new URIdentifier("transport:" + getDescription()), null, null, mModule,
              URRequest.RQT_SOURCE, null, null, null);
      // Built before startTransport so the subclass already has a context; each start replaces it.
      mContext = new NKFComponentHelperImpl(mContainer, mModule, (Scheduler) mContainer.getComponent(Scheduler.URI), root);
      startTransport();
   }

   public void stop() throws Exception {
      stopTransport();
   }

   protected INKFConvenienceHelper getContext() {
      return mContext;
   }
}
