/*
 * Subclasses declare their arguments and implement source. processRequest checks that each
 * required argument name is present on the request, wraps the NKF helper in Helper, and sets the
 * representation that source returns as the response. Helper maps the XAHelper calls onto the NKF
 * helper: arguments are sourced as this:param:<name>, other resources by URI string, writes go
 * through sink, and by-value requests go through issue.
 */
package org.teldafen.dorvitor.xml.xahelper;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.xml.representation.IXAspect;

/**
 * Base of XML accessors: declares its arguments and answers a source request with source(XAHelper).
 * A required argument that is missing fails the request.
 */
public abstract class XAccessor extends NKFAccessorImpl {
   /**
    * Holds the names of required arguments in declaration order; a name declared twice is checked
    * twice.
    */
   private List mRequired = new ArrayList();

   public XAccessor() {
      super(4, false, URRequest.RQT_SOURCE);
   }

   /** aDependency says the result depends on the argument; it is only recorded */
   protected void declareArgument(String aName, boolean aRequired, boolean aDependency) {
      if (aRequired) {
         mRequired.add(aName);
      }
   }

   protected abstract IURRepresentation source(XAHelper aHelper) throws Exception;

   public void processRequest(INKFConvenienceHelper aHelper) throws Exception {
      for (int i = 0; i < mRequired.size(); i++) {
         // Only presence is checked and the argument is not sourced here, so a present but
         // unresolvable URI fails later, inside source.
         if (aHelper.getThisRequest().getArgument((String) mRequired.get(i)) == null) {
            throw new DorviTorException("Required argument missing", "argument [" + mRequired.get(i) + "] is required",
                    aHelper.getThisRequest().getURI());
         }
      }
      // Because of this cast the helper must be an NKFHelperImpl; anything else fails with
      // ClassCastException before source runs.
      IURRepresentation result = source(new Helper((NKFHelperImpl) aHelper));
      aHelper.setResponse(aHelper.createResponseFrom(result));
   }

   private static class Helper implements XAHelperExtra {
      private NKFHelperImpl mHelper;

      Helper(NKFHelperImpl aHelper) {
         mHelper = aHelper;
      }

      public URI getURI(String aArgument) {
         String uri = mHelper.getThisRequest().getArgument(aArgument);
         // URI.create throws IllegalArgumentException for an argument value that is not a valid
         // URI.
         return uri == null ? null : URI.create(uri);
      }

      public IURRepresentation getResource(URI aURI, Class aAspectClass) throws DorviTorException {
         return mHelper.source(aURI.toString(), aAspectClass);
      }

      public IXAspect getXResource(URI aURI) throws DorviTorException {
         // The resource is sourced with IXAspect as the wanted aspect class, then that aspect is
         // taken from the returned representation.
         return (IXAspect) getResource(aURI, IXAspect.class).getAspect(IXAspect.class);
      }

      public void setResource(URI aURI, IURRepresentation aRepresentation) throws DorviTorException {
         mHelper.sink(aURI.toString(), aRepresentation);
      }

      private IURRepresentation getArgument(String aName, Class aAspectClass) throws DorviTorException {
         // Arguments are read through the this:param: scheme, so getOperand sources
         // this:param:operand.
         return mHelper.source("this:param:" + aName, aAspectClass);
      }

      public IXAspect getOperand() throws DorviTorException {
         return (IXAspect) getOperand(IXAspect.class).getAspect(IXAspect.class);
      }

      public IURRepresentation getOperand(Class aAspectClass) throws DorviTorException {
         return getArgument("operand", aAspectClass);
      }

      public IXAspect getOperator() throws DorviTorException {
         return (IXAspect) getOperator(IXAspect.class).getAspect(IXAspect.class);
      }

      public IURRepresentation getOperator(Class aAspectClass) throws DorviTorException {
         return getArgument("operator", aAspectClass);
      }

      public IXAspect getParameter() throws DorviTorException {
         // Unlike hasParameter, this sources the argument, so call hasParameter first when param
         // is optional.
         return (IXAspect) getArgument("param", IXAspect.class).getAspect(IXAspect.class);
      }

      public boolean hasParameter() {
         return mHelper.getThisRequest().getArgument("param") != null;
      }

      public String getType() {
         return mHelper.getThisRequest().getActiveType();
      }

      public IURMeta getDependencyMeta(String aMimeType, int aCost) {
         return mHelper.getDependencyMeta(aMimeType, aCost);
      }

      public URI getCurrentWorkingURI() {
         // Returns null when the request has no current working URI.
         return mHelper.getCWU() == null ? null : URI.create(mHelper.getCWU());
      }

      public URRequest getRequest() {
         return mHelper.getThisKernelRequest();
      }

      public IURRepresentation requestResourceWithValues(URI aURI, Class aAspectClass, Map aValues) throws DorviTorException {
         return mHelper.issue(URRequest.RQT_SOURCE, aURI.toString(), aAspectClass, null, aValues);
      }
   }
}
