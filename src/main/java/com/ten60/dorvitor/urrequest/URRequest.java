package com.ten60.dorvitor.urrequest;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.URIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * A request to the kernel: URI, type (1 source, 2 sink, 4 exists, 8 delete, 256 meta), wanted
 * aspect class, by-value arguments keyed by URI, the module it comes from and its parent request.
 */
public class URRequest {
   public static final int RQT_SOURCE = 1;
   public static final int RQT_SINK = 2;
   public static final int RQT_EXISTS = 4;
   public static final int RQT_DELETE = 8;
   public static final int RQT_META = 256;

   private URIdentifier mURI;
   private IURRequestor mRequestor;
   private Object mSession;
   private IRequestorContext mContext;
   private int mType;
   private URIdentifier mCWU;
   private URRequest mParent;
   private Class mAspectClass;
   private Map mArgs = new LinkedHashMap();
   private ISpace mEndpointSpace;

   public URRequest(URIdentifier aURI, IURRequestor aRequestor, Object aSession, IRequestorContext aContext,
                    int aType, URIdentifier aCWU, URRequest aParent, Class aAspectClass) {
      mURI = aURI;
      mRequestor = aRequestor;
      mSession = aSession;
      mContext = aContext;
      mType = aType;
      mCWU = aCWU;
      mParent = aParent;
      mAspectClass = aAspectClass;
   }

   public URIdentifier getURI() {
      return mURI;
   }

   public IURRequestor getRequestor() {
      return mRequestor;
   }

   public Object getSession() {
      return mSession;
   }

   public IRequestorContext getContext() {
      return mContext;
   }

   public int getType() {
      return mType;
   }

   public URIdentifier getCWU() {
      return mCWU;
   }

   public URRequest getParent() {
      return mParent;
   }

   public Class getAspectClass() {
      return mAspectClass;
   }

   public void addArg(URIdentifier aURI, IURRepresentation aRepresentation) {
      mArgs.put(aURI, aRepresentation);
   }

   /** the URIs of the by-value arguments, in the order added */
   public Set getArgs() {
      return mArgs.keySet();
   }

   public IURRepresentation getArg(URIdentifier aURI) {
      return (IURRepresentation) mArgs.get(aURI);
   }

   /** Set by the scheduler to the space of the endpoint that answers this request. */
   public void setEndpointSpace(ISpace aSpace) {
      mEndpointSpace = aSpace;
   }

   /**
    * The scope: the answering endpoint's space, then the kernel's resolution (durable), then the
    * scope of the parent request, whose first level is the module that issued this request.
    */
   public IRequestScopeLevel getRequestScope() {
      IRequestScopeLevel issuer = mParent != null ? mParent.getRequestScope() : new ScopeLevel(null, null, false);
      return new ScopeLevel(mEndpointSpace, new ScopeLevel(null, issuer, true), false);
   }

   public String toString() {
      return mURI.toString();
   }

   private static class ScopeLevel implements IRequestScopeLevel {
      private ISpace mSpace;
      private IRequestScopeLevel mParent;
      private boolean mDurable;

      ScopeLevel(ISpace aSpace, IRequestScopeLevel aParent, boolean aDurable) {
         mSpace = aSpace;
         mParent = aParent;
         mDurable = aDurable;
      }

      public ISpace getSpace() {
         return mSpace;
      }

      public IRequestScopeLevel getParent() {
         return mParent;
      }

      public boolean isDurable() {
         return mDurable;
      }
   }
}
