/*
 * Base for fragmentors selected by two regular expressions, one applied to the request URI and one
 * to the MIME type of the request's first argument. fragment(URRequest) builds a component helper
 * for the request, runs the subclass's fragment(helper) and returns the response the helper
 * collected. init must run before fragment, since the container supplies the scheduler. The two
 * matchers are reused through reset, so matching state lives in the instance between calls.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urii.fragment.IFragmentor;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;

public abstract class NKFFragmentorImpl implements IFragmentor {
   private Scheduler mScheduler;
   private Container mContainer;
   private ModuleDefinition mModule;
   /**
    * Matchers are compiled once with an empty input and reset with the real text on each matches
    * call.
    */
   private Matcher mURIMatch;
   private Matcher mMimeMatch;

   public NKFFragmentorImpl(String aURIMatch, String aMimeMatch) {
      mURIMatch = Pattern.compile(aURIMatch).matcher("");
      mMimeMatch = Pattern.compile(aMimeMatch).matcher("");
   }

   public void init(ModuleDefinition aModule, Container aContainer) {
      mModule = aModule;
      mContainer = aContainer;
   }

   protected Scheduler getScheduler() {
      if (null == mScheduler) {
         // Looked up lazily on first use and cached, which needs mContainer from init.
         mScheduler = (Scheduler) mContainer.getComponent(Scheduler.URI);
      }
      return mScheduler;
   }

   public boolean matches(URRequest aRequest) {
      mURIMatch.reset(aRequest.getURI().toString());
      // matches requires the whole string to fit, so a URI pattern "a.*" accepts "abc" but not
      // "xabc".
      boolean result = mURIMatch.matches();

      if (result) {
         // The MIME test uses only the first argument in iteration order and runs only when the
         // URI has already matched.
         URIdentifier uri = (URIdentifier) aRequest.getArgs().iterator().next();
         mMimeMatch.reset(aRequest.getArg(uri).getMeta().getMimeType());
         result = mMimeMatch.matches();
      }
      return result;
   }

   public final IURRepresentation fragment(URRequest aRequest) throws DorviTorException {
      try {
         // Classes loaded through the context class loader during fragmenting then resolve from
         // the subclass's own loader.
         Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
         NKFHelperImpl context = new NKFComponentHelperImpl(mContainer, mModule,
                 getScheduler(), aRequest);
         fragment(context);
         return context.getResponse();
      }
      catch (Exception e) {
         // Every failure, including a DorviTorException from the subclass, is wrapped again with
         // the fragmentor's class name.
         DorviTorException nke = new DorviTorException("Unhandled Exception in Fragmentor",
                 "Unhandled exception thrown by " + this.getClass().toString(),
                 null
         );
         nke.addCause(e);
         throw nke;
      }
   }

   protected abstract void fragment(INKFConvenienceHelper aHelper) throws Exception;


}
