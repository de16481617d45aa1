/*
 * Adapts a kernel helper to INKFRequestContext. Every sourcing or issuing method goes through the
 * private issue, which calls the helper and rethrows any DorviTorException as an NKFException. The
 * representation that comes back is then either reduced to a plain object (by the requested aspect
 * class or by primaryObject) or wrapped in an NKFResponseImpl. Requests from createRequest are
 * RequestImpl objects holding an identifier with arguments, a verb, an optional representation
 * class and a primary representation. The helper is the only shared state, so a setCWU call
 * changes how later addArgument calls resolve relative values.
 */
package org.dorvitor.layer0.nkf.impl;

import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urii.aspect.VoidAspect;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import java.text.MessageFormat;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.INKFKernelHelper;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFResponseImpl;
import org.teldafen.dorvitor.layer1.util.CompoundURIdentifier;

/**
 * The newer API's request context over a kernel helper: representations are the plain objects the
 * representations carry as aspects.
 */
public class NKFRequestContextImpl implements INKFRequestContext {
   /**
    * The same constant serves as the argument name read by getThisRequest and as the URI sourced
    * by sourcePrimary.
    */
   private static final String URI_SYSTEM = org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly.URI_SYSTEM;
   private NKFHelperImpl mHelper;

   public NKFRequestContextImpl(NKFHelperImpl aHelper) {
      mHelper = aHelper;
   }

   public INKFRequestReadOnly getThisRequest() {
      // Builds a new RequestImpl on each call from the helper's current request. Its URI and type
      // are copied, and whatever that request holds under URI_SYSTEM becomes the primary that
      // getPrimaryAsResponse wraps.
      return new RequestImpl(mHelper.getThisRequest().getURI(), mHelper.getThisRequest().getRequestType(),
              mHelper.getThisRequest().getArgumentValue(URI_SYSTEM));
   }

   public Object source(String aURI) throws NKFException {
      // With no class the kernel picks the representation, and primaryObject turns a void result
      // into null.
      return primaryObject(issue(URRequest.RQT_SOURCE, aURI, null, null));
   }

   public Object source(String aURI, Class aClass) throws NKFException {
      // The class goes to the kernel as well as to getAspect, so the result can arrive already in
      // that form.
      return issue(URRequest.RQT_SOURCE, aURI, aClass, null).getAspect(aClass);
   }

   public Object sourcePrimary(Class aClass) throws NKFException {
      return source(URI_SYSTEM, aClass);
   }

   public INKFResponseReadOnly sourceForResponse(String aURI) throws NKFException {
      return new NKFResponseImpl(issue(URRequest.RQT_SOURCE, aURI, null, null));
   }

   public INKFRequest createRequest(String aURI) {
      // A new request starts as a source request with no representation class and no primary;
      // addArgument then appends to the parsed identifier.
      return new RequestImpl(aURI, URRequest.RQT_SOURCE, null);
   }

   public Object issueRequest(INKFRequest aRequest) throws NKFException {
      // The cast only succeeds for requests made by createRequest of this class; any other
      // INKFRequest implementation fails with ClassCastException.
      RequestImpl r = (RequestImpl) aRequest;
      IURRepresentation rep = issue(r.mVerb, r.getIdentifier(), r.mClass, r.mPrimary);
      // When setRepresentationClass was called the result is that aspect, otherwise the first
      // aspect, with a void result giving null.
      return r.mClass != null ? rep.getAspect(r.mClass) : primaryObject(rep);
   }

   public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException {
      RequestImpl r = (RequestImpl) aRequest;
      return new NKFResponseImpl(issue(r.mVerb, r.getIdentifier(), r.mClass, r.mPrimary));
   }

   public INKFResponse createResponseFrom(Object aRepresentation) {
      // A response passed in is unwrapped to its underlying representation, so the new response
      // copies it rather than carrying the wrapper as its object.
      if (aRepresentation instanceof NKFResponseImpl) {
         return mHelper.createResponseFromObject(((NKFResponseImpl) aRepresentation).getResponse());
      }
      return mHelper.createResponseFromObject(aRepresentation);
   }

   public void setCWU(String aCWU) {
      mHelper.setCWU(aCWU);
   }

   public NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause,
                                                Object[] aArgs) {
      Object context = mHelper.getRequestorContext();
      // The message text is looked up only when the requestor context is a ModuleDefinition;
      // otherwise, or when the id is not found, the message id itself is used unformatted.
      String message = context instanceof ModuleDefinition ? ((ModuleDefinition) context).getMessage(aMessageId) : null;
      // For example, a message "missing {0}" with aArgs {"name"} gives "missing name".
      NKFException result = new NKFException(aId, message != null ? MessageFormat.format(message, aArgs) : aMessageId, aLocation);
      result.addCause(aCause);
      return result;
   }

   public INKFKernelHelper getKernelContext() {
      return mHelper;
   }

   private IURRepresentation issue(int aVerb, String aURI, Class aClass, IURRepresentation aPrimary) throws NKFException {
      try {
         return mHelper.issue(aVerb, aURI, aClass, aPrimary, null);
      }
      catch (DorviTorException e) {
         // Keeps the id, message and location of the kernel failure, and attaches that failure's
         // cause rather than the failure itself.
         NKFException result = new NKFException(e.getId(), e.getMessage(), e.getLocation());
         result.addCause(e.getCause());
         throw result;
      }
   }

   /** the first aspect of a representation, or null for a void one */
   static Object primaryObject(IURRepresentation aRep) {
      Object o = aRep.getAspect(Object.class);
      // A void representation maps to null, which is what callers of source and issueRequest
      // receive for an empty result.
      return o instanceof VoidAspect ? null : o;
   }

   /** a request of the newer API: an identifier with arguments, a verb and a primary representation */
   private class RequestImpl implements INKFRequest {
      private CompoundURIdentifier mURI;
      private int mVerb;
      /**
       * Null means issueRequest answers the first aspect through primaryObject.
       */
      private Class mClass;
      /**
       * The representation sent along with the request, for example the one a sink request sinks.
       */
      private IURRepresentation mPrimary;

      RequestImpl(String aURI, int aVerb, IURRepresentation aPrimary) {
         mURI = new CompoundURIdentifier(new URIdentifier(aURI));
         mVerb = aVerb;
         mPrimary = aPrimary;
      }

      public int getVerb() {
         return mVerb;
      }

      public String getIdentifier() {
         return mURI.toString();
      }

      public String getArgumentValue(String aName) {
         return mURI.getArg(aName);
      }

      public boolean argumentExists(String aName) {
         return mURI.getArg(aName) != null;
      }

      public INKFResponseReadOnly getPrimaryAsResponse() {
         return mPrimary == null ? null : new NKFResponseImpl(mPrimary);
      }

      public void setVerb(int aVerb) {
         mVerb = aVerb;
      }

      public void addArgument(String aName, String aValue) {
         String cwu = mHelper.getCWU();
         // A value that starts with a scheme and a colon, such as "file:/a.xml", is added
         // unchanged, as is any value when no CWU is set. A relative value such as "b.xml" is
         // resolved against the CWU.
         mURI.addArg(aName, cwu == null || aValue.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? aValue : NKFHelperImpl.resolve(cwu, aValue));
      }

      public void addArgumentAsAbsolute(String aName, String aValue) {
         mURI.addArg(aName, aValue);
      }

      public void addPrimaryArgumentFromResponse(INKFResponseReadOnly aResponse) {
         // The response's underlying representation becomes the primary sent when the request is
         // issued.
         mPrimary = ((NKFResponseImpl) aResponse).getResponse();
      }

      public void setRepresentationClass(Class aClass) {
         mClass = aClass;
      }
   }
}
