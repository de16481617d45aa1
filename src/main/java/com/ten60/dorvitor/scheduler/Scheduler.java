/*
 * Routes each request to an endpoint and converts the answer into the aspect class the request
 * asks for. requestSynch checks nesting depth, then run picks a fragmentor, the first module
 * accessor that maps the URI, or the kernel accessor, and invoke calls it; transrept then converts
 * through the transreptors. An accessor may return null and answer later: invoke parks the caller
 * on a Slot kept in mPending, and receiveAsyncResult completes it. requestAsync runs the same path
 * on a worker thread.
 */
package com.ten60.dorvitor.scheduler;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.urii.IURAccessor;
import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.IURTransreptor;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urii.aspect.DorviTorExceptionAspect;
import com.ten60.dorvitor.urii.aspect.IAspectDorviTorException;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectString;
import com.ten60.dorvitor.urii.aspect.VoidAspect;
import com.ten60.dorvitor.urii.fragment.IFragmentor;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.urrequest.URResult;
import com.ten60.dorvitor.util.DorviTorError;
import com.ten60.dorvitor.util.DorviTorException;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.xml.representation.IAspectJDOM;
import org.teldafen.dorvitor.xml.representation.IAspectSAX;
import org.teldafen.dorvitor.xml.representation.IXAspect;

/**
 * The request engine. A request goes to the fragmentor that matches a URI with a #fragment, else to
 * the first mapping of a loaded module whose pattern matches the URI, else to the kernel's own
 * schemes. A result lacking the wanted aspect is converted by the transreptors, in one step or two.
 */
public class Scheduler {
   public static final URIdentifier URI = new URIdentifier("dorvitor:scheduler");

   /** the aspects tried as the middle step of a two-step conversion */
   private static final Class[] INTERMEDIATES = {IAspectReadableBinaryStream.class, IXAspect.class,
           IAspectJDOM.class, IAspectSAX.class, IAspectString.class};

   private Container mContainer;
   private KernelAccessor mKernelAccessor;
   private KernelTransreptor mKernelTransreptor = new KernelTransreptor();
   /**
    * Threads are created on demand and reused; as daemon threads, workers do not keep the JVM
    * alive.
    */
   private ExecutorService mWorkers = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "dorvitor-worker");
      t.setDaemon(true);
      return t;
   });
   /**
    * Maps each request being invoked to its Slot; identity keys mean a late response must carry
    * the very request object passed to the accessor. Every access synchronizes on this map.
    */
   private Map mPending = new IdentityHashMap();

   public Scheduler(Container aContainer) {
      mContainer = aContainer;
      mKernelAccessor = new KernelAccessor(aContainer);
   }

   /** Runs aRequest on the calling thread. */
   public URResult requestSynch(URRequest aRequest) throws DorviTorException {
      // Counts this request and all its parents: a chain of 200 passes, while the 201st request
      // throws before anything runs.
      int depth = 0;
      for (URRequest r = aRequest; r != null; r = r.getParent()) {
         if (++depth > 200) {
            throw new DorviTorException("Request too deep", "more than 200 nested requests", aRequest.toString());
         }
      }
      IURRepresentation result = run(aRequest);
      Class wanted = aRequest.getAspectClass();
      // a void result asked for as a plain (newer API) class stays void: source then answers null
      if (wanted != null && aRequest.getType() != URRequest.RQT_SINK && !result.hasAspect(wanted)
              && !(result.hasAspect(VoidAspect.class) && !IURAspect.class.isAssignableFrom(wanted))) {
         result = transrept(result, wanted, aRequest);
      }
      return new URResult(aRequest, result);
   }

   /** Runs aRequest on a worker thread; its requestor receives the result or the failure. */
   public void requestAsync(final URRequest aRequest) {
      mWorkers.execute(() -> {
         URResult result;
         // Starts true so that both catch branches report through receiveAsyncException; it turns
         // false only when requestSynch returns.
         boolean failed = true;
         try {
            result = requestSynch(aRequest);
            failed = false;
         }
         catch (DorviTorException e) {
            result = new URResult(aRequest, DorviTorExceptionAspect.create(e));
         }
         catch (Throwable t) {
            result = new URResult(aRequest, DorviTorExceptionAspect.create(new DorviTorError("Error in request", t.toString(), t)));
         }
         if (failed) {
            aRequest.getRequestor().receiveAsyncException(result);
         }
         else {
            aRequest.getRequestor().receiveAsyncResult(result);
         }
      });
   }

   /** The late response of an accessor that answered its request asynchronously. */
   public void receiveAsyncResult(URResult aResult) {
      Slot slot;
      synchronized (mPending) {
         // Looked up under the lock but completed outside it. A result whose request has no slot,
         // because it was never invoked or its invoke already ended, is dropped.
         slot = (Slot) mPending.get(aResult.getRequest());
      }
      if (slot != null) {
         slot.complete(aResult.getResource());
      }
   }

   public void receiveAsyncException(URResult aResult) {
      receiveAsyncResult(aResult);
   }

   private IURRepresentation run(URRequest aRequest) throws DorviTorException {
      String uri = aRequest.getURI().toString();
      int hash = uri.indexOf('#');
      // Only a '#' after the first character counts: for a:b#c the base a:b is fetched and a
      // fragmentor answers, while a URI starting with '#' is routed like any other.
      if (hash > 0) {
         return fragment(aRequest, uri.substring(0, hash));
      }
      // Modules are tried in container order and the first one mapping the URI wins; that module
      // becomes the request's endpoint space.
      for (Iterator i = mContainer.getModules().iterator(); i.hasNext(); ) {
         ModuleDefinition module = (ModuleDefinition) i.next();
         IURAccessor accessor = module.getAccessorFor(uri);
         if (accessor != null) {
            aRequest.setEndpointSpace(module);
            return invoke(accessor, aRequest);
         }
      }
      return invoke(mKernelAccessor, aRequest);
   }

   private IURRepresentation invoke(IURAccessor aAccessor, URRequest aRequest) throws DorviTorException {
      Slot slot = new Slot();
      synchronized (mPending) {
         // Registered before the accessor is called, so a response from another thread that
         // arrives before requestResource returns still finds its slot.
         mPending.put(aRequest, slot);
      }
      try {
         IURRepresentation result = aAccessor.requestResource(aRequest);
         // A null result means the accessor answers later, and this thread blocks until the slot
         // is completed.
         return result != null ? result : slot.await();
      }
      catch (RuntimeException | Error e) {
         // DorviTorException passes through untouched; unchecked throwables are wrapped, with the
         // request as location.
         throw DorviTorException.wrap("Unhandled Exception", e, aRequest.toString());
      }
      finally {
         synchronized (mPending) {
            mPending.remove(aRequest);
         }
      }
   }

   /** The whole resource becomes the request's first argument; the matching fragmentor answers. */
   private IURRepresentation fragment(URRequest aRequest, String aBase) throws DorviTorException {
      URIdentifier base = new URIdentifier(aBase);
      // The whole resource is fetched as a source request with this one as parent, so it counts
      // toward the depth limit; with no aspect class it comes back unconverted.
      URRequest whole = new URRequest(base, null, aRequest.getSession(), aRequest.getContext(), URRequest.RQT_SOURCE,
              aRequest.getCWU(), aRequest, null);
      aRequest.addArg(base, requestSynch(whole).getResource());
      for (Iterator i = mContainer.getModules().iterator(); i.hasNext(); ) {
         List fragmentors = ((ModuleDefinition) i.next()).getFragmentors();
         for (int j = 0; j < fragmentors.size(); j++) {
            IFragmentor f = (IFragmentor) fragmentors.get(j);
            if (f.matches(aRequest)) {
               return f.fragment(aRequest);
            }
         }
      }
      throw new DorviTorException("No fragmentor", "no fragmentor accepts " + aRequest, aRequest.toString());
   }

   /**
    * aFrom converted to hold aTo. Module transreptors go before the kernel's own conversions; a
    * request for any IURAspect only wraps a plain object.
    */
   public IURRepresentation transrept(IURRepresentation aFrom, Class aTo, URRequest aParent) throws DorviTorException {
      List transreptors = mContainer.getTransreptors();
      // Appended last, so module transreptors are tried before the kernel's.
      transreptors.add(mKernelTransreptor);
      if (aTo == IURAspect.class) {
         // Only the kernel transreptor stays, so wrapping a plain object never goes to a module.
         transreptors.retainAll(List.of(mKernelTransreptor));
      }
      IURRepresentation result = tryEach(transreptors, aFrom, aTo, aParent);
      // Two-step search: intermediates are tried in array order until one gives a result; if a
      // middle step succeeds but the second fails, the next intermediate is tried.
      for (int i = 0; result == null && i < INTERMEDIATES.length; i++) {
         // Skips an intermediate that already satisfies aTo or that aFrom already holds; asking
         // for IAspectBinaryStream skips its subtype IAspectReadableBinaryStream.
         if (aTo.isAssignableFrom(INTERMEDIATES[i]) || aFrom.hasAspect(INTERMEDIATES[i])) {
            continue;
         }
         IURRepresentation middle = tryEach(transreptors, aFrom, INTERMEDIATES[i], aParent);
         if (middle != null) {
            result = tryEach(transreptors, middle, aTo, aParent);
         }
      }
      if (result == null) {
         throw new DorviTorException("No transreptor", "cannot convert " + describe(aFrom) + " to " + aTo.getName(),
                 aParent.toString());
      }
      return result;
   }

   private IURRepresentation tryEach(List aTransreptors, IURRepresentation aFrom, Class aTo, URRequest aParent)
           throws DorviTorException {
      for (int i = 0; i < aTransreptors.size(); i++) {
         IURTransreptor t = (IURTransreptor) aTransreptors.get(i);
         // Each supporting transreptor gets a new source request for the parent's URI, with aFrom
         // as the URI_SYSTEM argument and aTo as the aspect class.
         if (t.supports(aFrom, aTo)) {
            URRequest request = new URRequest(aParent.getURI(), null, aParent.getSession(), aParent.getContext(),
                    URRequest.RQT_SOURCE, aParent.getCWU(), aParent, aTo);
            request.addArg(new URIdentifier(INKFRequestReadOnly.URI_SYSTEM), aFrom);
            IURRepresentation result;
            try {
               result = t.transrepresent(request);
            }
            catch (Error e) {
               // Errors are wrapped; DorviTorException and runtime exceptions propagate unchanged.
               throw DorviTorException.wrap("Unhandled Exception", e, request.toString());
            }
            // A null result, or one lacking aTo, does not end the search; the next transreptor is
            // tried.
            if (result != null && result.hasAspect(aTo)) {
               if (result.getMeta() instanceof DependencyMeta) {
                  ((DependencyMeta) result.getMeta()).addDependency(aFrom);
               }
               return result;
            }
         }
      }
      return null;
   }

   private static String describe(IURRepresentation aRepresentation) {
      // Every aspect is an Object, so this is the first aspect; the text reads, for example,
      // text/plain java.lang.String, or only the MIME type when there is no aspect.
      Object o = aRepresentation.getAspect(Object.class);
      return aRepresentation.getMeta().getMimeType() + (o == null ? "" : " " + o.getClass().getName());
   }

   /** Waits for the async response of one request. */
   private static class Slot {
      /**
       * Set by the first non-null completion; later completions are ignored, and a null one
       * changes nothing.
       */
      private IURRepresentation mResult;

      synchronized void complete(IURRepresentation aResult) {
         if (mResult == null) {
            mResult = aResult;
            notifyAll();
         }
      }

      synchronized IURRepresentation await() throws DorviTorException {
         while (mResult == null) {
            try {
               wait();
            }
            catch (InterruptedException e) {
               throw new DorviTorException("Interrupted", "interrupted while waiting for an async response", null);
            }
         }
         // A failure delivered as a result is thrown in the waiting thread, with the error taking
         // precedence over the exception.
         IAspectDorviTorException failure = (IAspectDorviTorException) mResult.getAspect(IAspectDorviTorException.class);
         if (failure != null) {
            if (failure.getError() != null) {
               throw failure.getError();
            }
            throw failure.getException();
         }
         return mResult;
      }
   }
}
