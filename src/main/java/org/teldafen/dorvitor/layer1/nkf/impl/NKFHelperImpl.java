/*
 * Carries the state of answering one kernel request: the request view, the current working URI,
 * the response being built, and the representations fetched by synchronous sub-requests. Source,
 * sink, exists and delete all run through issue, which resolves the URI, answers a source from a
 * by-value argument itself, and otherwise builds a kernel request and passes it to the subclass's
 * innerIssueSyncRequest. The results of those synchronous requests are recorded, and getResponse
 * moves them onto the response's meta, so the response counts as expired once anything it was
 * built from is. Async sub-requests go through innerIssueAsyncRequest with a handle as the
 * requestor, and they only raise a counter.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.scheduler.Scheduler;
import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urii.aspect.IAspectBoolean;
import com.ten60.dorvitor.urrequest.IRequestorContext;
import com.ten60.dorvitor.urrequest.IURRequestor;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.nkf.INKFAsyncRequestHandle;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFKernelHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequest;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;

/**
 * The helper a component works through while it answers one kernel request. Subclasses say how a
 * kernel request is issued.
 */
public abstract class NKFHelperImpl implements INKFConvenienceHelper, INKFKernelHelper {
   private Container mContainer;
   private IRequestorContext mContext;
   private URRequest mRequest;
   private NKFRequestImpl mThisRequest;
   private String mCWU;
   private INKFResponse mResponse;
   /**
    * Representations the response depends on. Synchronous issues and declareDependency add to this
    * list, and getResponse drains it into the response meta.
    */
   private List mDependencies = new ArrayList();
   /**
    * Never decreased here, so isAsync stays true once any async sub-request has been issued.
    */
   private int mAsyncIssued;

   public NKFHelperImpl(Container aContainer, IRequestorContext aContext, URRequest aRequest) {
      mContainer = aContainer;
      mContext = aContext;
      mRequest = aRequest;
      mThisRequest = new NKFRequestImpl(aRequest);
      // A null CWU means relative URIs are left as they are.
      mCWU = aRequest.getCWU() != null ? aRequest.getCWU().toString() : null;
   }

   protected abstract void innerIssueAsyncRequest(URRequest aRequest);

   protected abstract IURRepresentation innerIssueSyncRequest(URRequest aRequest) throws DorviTorException;

   public INKFRequestReadOnly getThisRequest() {
      return mThisRequest;
   }

   public INKFKernelHelper getKernelHelper() throws NKFException {
      return this;
   }

   public URRequest getThisKernelRequest() {
      return mRequest;
   }

   public Container getKernel() {
      return mContainer;
   }

   public IRequestorContext getRequestorContext() {
      return mContext;
   }

   public String getCWU() {
      return mCWU;
   }

   public void setCWU(String aCWU) {
      mCWU = aCWU;
   }

   /**
    * The URI the argument aURI stands for: this:param:NAME and arg:NAME give the URI of the argument
    * NAME; a relative URI that is not a by-value argument resolves against the CWU.
    */
   public String resolve(String aURI) throws NKFException {
      String uri = aURI;
      // Example: this:param:doc and arg:doc both give the name doc, after 11 and 4 characters are
      // stripped; any other URI gives null and is used as it is.
      String name = aURI.startsWith("this:param:") ? aURI.substring(11) : aURI.startsWith("arg:") ? aURI.substring(4) : null;
      if (name != null) {
         uri = mThisRequest.getArgument(name);
         if (uri == null) {
            throw new NKFException("Argument not found", "no argument [" + name + "] in " + mRequest, aURI);
         }
      }
      // A URI that starts with a scheme (a letter, then letters, digits, +, . or -, then a colon)
      // is left alone. So is a URI that keys a by-value argument, so the lookup in issue still
      // finds it. Example: CWU file:/a/b/ and c.xml give file:/a/b/c.xml.
      if (mRequest.getArg(new URIdentifier(uri)) == null && mCWU != null && !uri.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
         uri = resolve(mCWU, uri);
      }
      return uri;
   }

   /** aURI resolved against aBase, also inside a jar: base */
   public static String resolve(String aBase, String aURI) {
      // java.net.URI treats a jar: URI as opaque and would not resolve it, so only the part after
      // the bang is resolved. Example: jar:file:/x.jar!/dir/a.xml with ../b.xml resolves
      // /dir/a.xml to /b.xml, which gives jar:file:/x.jar!/b.xml.
      int bang = aBase.indexOf("!/");
      if (aBase.startsWith("jar:") && bang > 0) {
         return aBase.substring(0, bang + 1) + URI.create(aBase.substring(bang + 1)).resolve(aURI);
      }
      URI base = URI.create(aBase);
      // An opaque base that is not a jar URI cannot resolve anything, so aURI is returned
      // unchanged.
      return base.isOpaque() ? aURI : base.resolve(aURI).toString();
   }

   /**
    * Issues a request of aType for aURI: a by-value argument of this request answers a source or an
    * exists itself, anything else goes to the kernel.
    */
   public IURRepresentation issue(int aType, String aURI, Class aClass, IURRepresentation aPrimary, Map aValues)
           throws NKFException {
      String uri = resolve(aURI);
      IURRepresentation value = mRequest.getArg(new URIdentifier(uri));
      // Only a source request is answered here. The argument is returned as it is when it already
      // has the wanted aspect, and converted otherwise; neither result is recorded as a
      // dependency.
      if (value != null && aType == URRequest.RQT_SOURCE) {
         return aClass == null || value.hasAspect(aClass) ? value : transreptRepresentation(value, aClass);
      }
      NKFRequestImpl request = new NKFRequestImpl(this, uri);
      request.setRequestType(aType);
      request.setAspectClass(aClass);
      if (aValues != null) {
         // By-value arguments become args of the kernel request, keyed by their literal:arg URIs.
         request.getValues().putAll(aValues);
      }
      URRequest kernelRequest = createKernelRequest(request, null);
      if (aPrimary != null) {
         // The sunk representation travels under this:system, where the receiver reads its primary
         // representation.
         kernelRequest.addArg(new URIdentifier(INKFRequestReadOnly.URI_SYSTEM), aPrimary);
      }
      return issueKernelRequest(kernelRequest);
   }

   /** the kernel request for aRequest, with aRequestor to receive an async result */
   URRequest createKernelRequest(NKFRequestImpl aRequest, IURRequestor aRequestor) {
      // The new request takes this request's session and requestor context, the current CWU, and
      // mRequest itself.
      URRequest result = new URRequest(new URIdentifier(aRequest.getURI()), aRequestor,
              mRequest.getSession(), mContext, aRequest.getRequestType(),
              mCWU != null ? new URIdentifier(mCWU) : null, mRequest, aRequest.getAspectClass());
      for (Iterator i = aRequest.getValues().entrySet().iterator(); i.hasNext(); ) {
         Map.Entry e = (Map.Entry) i.next();
         // Keys stored by addArgument are URIdentifiers; keys from a caller's map may be strings,
         // and those are wrapped.
         result.addArg(e.getKey() instanceof URIdentifier ? (URIdentifier) e.getKey() : new URIdentifier(e.getKey().toString()),
                 (IURRepresentation) e.getValue());
      }
      // A later getKernelRequest then returns this request and does not build another.
      aRequest.setKernelRequest(result);
      return result;
   }

   private IURRepresentation issueKernelRequest(URRequest aRequest) throws NKFException {
      try {
         IURRepresentation result = innerIssueSyncRequest(aRequest);
         // Only a successful synchronous result becomes a dependency; a failure adds nothing.
         mDependencies.add(result);
         return result;
      }
      catch (DorviTorException e) {
         throw toNKFException(e);
      }
   }

   static NKFException toNKFException(DorviTorException aException) {
      // Other exceptions are copied with their id, message, location, cause and stack trace, so
      // callers only need to catch NKFException.
      if (aException instanceof NKFException) {
         return (NKFException) aException;
      }
      NKFException result = new NKFException(aException.getId(), aException.getMessage(), aException.getLocation());
      result.addCause(aException.getCause());
      result.setStackTrace(aException.getStackTrace());
      return result;
   }

   public IURRepresentation source(String aURI) throws NKFException {
      return issue(URRequest.RQT_SOURCE, aURI, null, null, null);
   }

   public IURRepresentation source(String aURI, Class aAspectClass) throws NKFException {
      return issue(URRequest.RQT_SOURCE, aURI, aAspectClass, null, null);
   }

   public IURAspect sourceAspect(String aURI, Class aAspectClass) throws NKFException {
      return (IURAspect) source(aURI, aAspectClass).getAspect(aAspectClass);
   }

   public void sink(String aURI, IURRepresentation aRepresentation) throws NKFException {
      issue(URRequest.RQT_SINK, aURI, null, aRepresentation, null);
   }

   public void sinkAspect(String aURI, IURAspect aAspect) throws NKFException {
      // The aspect is wrapped in a single-aspect representation of unknown content type with cost
      // 1.
      sink(aURI, new MonoRepresentationImpl(new DependencyMeta("content/unknown", 1), aAspect));
   }

   /** An argument this:param:NAME exists when it is given. */
   public boolean exists(String aURI) throws NKFException {
      if (aURI.startsWith("this:param:") || aURI.startsWith("arg:")) {
         // For this:param:doc, the search from index 5 skips the colon of this: and finds the one
         // at index 10, which gives doc. The argument only has to be present; nothing is
         // requested.
         return mThisRequest.getArgument(aURI.substring(aURI.indexOf(':', 5) + 1)) != null;
      }
      IURRepresentation rep = issue(URRequest.RQT_EXISTS, aURI, IAspectBoolean.class, null, null);
      // The IAspectBoolean class is passed with the request, so the kernel is asked for an answer
      // in that form.
      return ((IAspectBoolean) rep.getAspect(IAspectBoolean.class)).isTrue();
   }

   public boolean delete(String aURI) throws NKFException {
      IURRepresentation rep = issue(URRequest.RQT_DELETE, aURI, null, null, null);
      Object answer = rep.hasAspect(Boolean.class) ? rep.getAspect(Boolean.class) : rep.getAspect(IAspectBoolean.class);
      // A Boolean aspect is checked first. A null answer counts as a successful delete.
      return answer == null || (answer instanceof Boolean ? ((Boolean) answer).booleanValue() : ((IAspectBoolean) answer).isTrue());
   }

   public IURAspect transrept(IURRepresentation aFrom, Class aAspectClass) throws NKFException {
      return (IURAspect) transreptRepresentation(aFrom, aAspectClass).getAspect(aAspectClass);
   }

   IURRepresentation transreptRepresentation(IURRepresentation aFrom, Class aAspectClass) throws NKFException {
      try {
         Scheduler scheduler = (Scheduler) mContainer.getComponent(Scheduler.URI);
         // Conversion goes to the kernel scheduler in the context of this request; its failures
         // become NKFException.
         return scheduler.transrept(aFrom, aAspectClass, mRequest);
      }
      catch (DorviTorException e) {
         throw toNKFException(e);
      }
   }

   public INKFRequest createSubRequest() {
      return new NKFRequestImpl(this, null);
   }

   public INKFRequest createSubRequest(String aURI) {
      return new NKFRequestImpl(this, aURI);
   }

   public IURRepresentation issueSubRequest(INKFRequest aRequest) throws NKFException {
      NKFRequestImpl request = (NKFRequestImpl) aRequest;
      return issue(request.getRequestType(), request.getURI(), request.getAspectClass(), null, request.getValues());
   }

   public INKFAsyncRequestHandle issueAsyncSubRequest(INKFRequest aRequest) throws NKFException {
      NKFRequestImpl request = (NKFRequestImpl) aRequest;
      // The URI is resolved now, while this helper's CWU and arguments apply, because the kernel
      // request is built straight from the sub-request and does not pass through issue.
      request.setURI(resolve(request.getURI()));
      // The handle becomes the requestor of the kernel request, so the result goes to the handle
      // and is not returned here.
      NKFAsyncRequestHandleImpl handle = new NKFAsyncRequestHandleImpl(request, this);
      mAsyncIssued++;
      innerIssueAsyncRequest(createKernelRequest(request, handle));
      return handle;
   }

   /** true when this helper issued async requests, so its response may come later */
   public boolean isAsync() {
      return mAsyncIssued > 0;
   }

   public INKFResponse createResponseFrom(IURAspect aAspect) {
      return createResponseFromObject(aAspect);
   }

   public INKFResponse createResponseFrom(IURRepresentation aRepresentation) {
      // This replaces any earlier response; the last response created is the one used.
      mResponse = new NKFResponseImpl(aRepresentation);
      return mResponse;
   }

   /** a response of any representation object; null makes a void response */
   public NKFResponseImpl createResponseFromObject(Object aObject) {
      // A representation is wrapped as it is; any other object is handed over as an aspect.
      NKFResponseImpl response = aObject instanceof IURRepresentation ? new NKFResponseImpl((IURRepresentation) aObject)
              : new NKFResponseImpl(aObject);
      mResponse = response;
      return response;
   }

   public void setResponse(INKFResponse aResponse) {
      mResponse = aResponse;
   }

   /** the response of this request, depending on what was declared; null when none was made */
   public IURRepresentation getResponse() {
      if (mResponse == null) {
         return null;
      }
      NKFResponseImpl response = (NKFResponseImpl) mResponse;
      // The cast means a response given to setResponse must be an NKFResponseImpl. Clearing the
      // list keeps a second call from adding the same dependencies twice.
      for (int i = 0; i < mDependencies.size(); i++) {
         response.getMeta().addDependency((IURRepresentation) mDependencies.get(i));
      }
      mDependencies.clear();
      return response.getResponse();
   }

   /** the response depends on aRepresentation, got for aURI */
   public void declareDependency(URIdentifier aURI, IURRepresentation aRepresentation) {
      // aURI is not used; only the representation is recorded.
      mDependencies.add(aRepresentation);
   }

   /** meta of a result that depends on every representation this helper has got so far */
   public DependencyMeta getDependencyMeta(String aMimeType, int aCost) {
      // Unlike getResponse, this copies the list and does not clear it.
      DependencyMeta meta = new DependencyMeta(aMimeType, aCost);
      for (int i = 0; i < mDependencies.size(); i++) {
         meta.addDependency((IURRepresentation) mDependencies.get(i));
      }
      return meta;
   }

   /** An accessor's helper passes a listener's response on as its async response; others drop it. */
   public void handleAsyncResponse(IURRepresentation aResponse) {
   }

   /**
    * Empty here, like handleAsyncResponse, so it does nothing unless a subclass overrides it.
    */
   public void handleAsyncException(Exception aException) {
   }
}
