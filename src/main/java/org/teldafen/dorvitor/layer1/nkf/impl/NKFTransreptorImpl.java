/*
 * Base class for transreptors whose conversion is written against the NKF helper API. Each
 * transrepresent(URRequest) call wraps the incoming request in a new component helper, using the
 * module and container stored by init. It then runs the subclass hook and returns whatever
 * response the hook built on that helper. Any Exception from the hook reaches the caller as a
 * DorviTorException that carries this class's name.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.IURTransreptor;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;

/**
 * Base transreptor: transrepresent sources INKFRequestReadOnly.URI_SYSTEM and makes a response
 * holding getThisRequest().getAspectClass().
 */
public abstract class NKFTransreptorImpl implements IURTransreptor {
   private ModuleDefinition mModule;
   private Container mContainer;

   public void init(ModuleDefinition aModule, Container aContainer) {
      mModule = aModule;
      mContainer = aContainer;
   }

   public abstract boolean supports(IURRepresentation aFrom, Class aTo);

   protected abstract void transrepresent(INKFConvenienceHelper aContext) throws Exception;

   public IURRepresentation transrepresent(URRequest aRequest) throws DorviTorException {
      // A new helper per call keeps the responses of concurrent or successive requests apart.
      NKFHelperImpl helper = new NKFComponentHelperImpl(mContainer, mModule,
              (Scheduler) mContainer.getComponent(Scheduler.URI), aRequest);
      try {
         transrepresent(helper);
      }
      catch (Exception e) {
         // Catches runtime exceptions too, so every failure in the hook surfaces through the same
         // DorviTorException.wrap path.
         throw DorviTorException.wrap("Unhandled Exception in Transreptor", e, getClass().getName());
      }
      return helper.getResponse();
   }
}
