/*
 * Holds a request's URI, split into a compound identifier and a fragment, together with its type,
 * aspect class and by-value arguments. A view of a kernel request copies these from the URRequest.
 * A sub-request starts as a source with no aspect class and an empty or given URI. It collects
 * arguments through addArgument and gets its kernel request from the helper when it is issued or
 * first asked for.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urrequest.URRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teldafen.dorvitor.layer1.nkf.INKFRequest;
import org.teldafen.dorvitor.layer1.util.CompoundURIdentifier;

/**
 * A request: either the view of the kernel request a component answers, or a sub-request being
 * built by a helper, which becomes a kernel request when it is issued.
 */
public class NKFRequestImpl implements INKFRequest {
   private NKFHelperImpl mHelper;
   private URRequest mKernelRequest;
   private CompoundURIdentifier mURI;
   private String mFragment;
   /**
    * Sub-requests default to source; the constructor for a kernel view overwrites this.
    */
   private int mType = URRequest.RQT_SOURCE;
   private Class mAspectClass;
   /**
    * Kept in insertion order, so by-value args reach the kernel request in the order they were
    * added.
    */
   private Map mValues = new LinkedHashMap();

   /** the view of a kernel request */
   public NKFRequestImpl(URRequest aRequest) {
      mKernelRequest = aRequest;
      setURI(aRequest.getURI().toString());
      mType = aRequest.getType();
      mAspectClass = aRequest.getAspectClass();
   }

   /** a sub-request of aHelper's request */
   NKFRequestImpl(NKFHelperImpl aHelper, String aURI) {
      mHelper = aHelper;
      setURI(aURI == null ? "" : aURI);
   }

   public void setURI(String aURI) {
      int hash = aURI.indexOf('#');
      // Example: doc.xml#part gives the fragment part and the URI doc.xml; without # the fragment
      // is null. A new CompoundURIdentifier is built each time, so arguments added earlier are
      // dropped.
      mFragment = hash < 0 ? null : aURI.substring(hash + 1);
      mURI = new CompoundURIdentifier(new URIdentifier(hash < 0 ? aURI : aURI.substring(0, hash)));
   }

   public void setRequestType(int aType) {
      mType = aType;
   }

   public void setAspectClass(Class aClass) {
      mAspectClass = aClass;
   }

   public void addArgument(String aName, String aValue) {
      mURI.addArg(aName, aValue);
   }

   public void addArgument(String aName, IURRepresentation aValue) {
      // Each call makes a new unique literal:arg URI, stores the value under it, and puts that URI
      // into the compound URI as the argument. The receiver sees an ordinary URI argument whose
      // value travels alongside.
      URIdentifier key = URIdentifier.getUnique("literal:arg");
      mValues.put(key, aValue);
      mURI.addArg(aName, key.toString());
   }

   /** the by-value arguments of a sub-request */
   Map getValues() {
      return mValues;
   }

   public String getURI() {
      return mFragment == null ? getURIWithoutFragment() : getURIWithoutFragment() + "#" + mFragment;
   }

   public String getURIWithoutFragment() {
      return mURI.toString();
   }

   public String getFragment() {
      return mFragment;
   }

   public String getActiveType() {
      return mURI.getActiveType();
   }

   public String getArgument(String aName) {
      return mURI.getArg(aName);
   }

   public IURRepresentation getArgumentValue(String aURI) {
      if (mKernelRequest != null) {
         // A kernel view reads by-value args from the kernel request; a sub-request reads its own
         // map.
         return mKernelRequest.getArg(new URIdentifier(aURI));
      }
      return (IURRepresentation) mValues.get(new URIdentifier(aURI));
   }

   public Class getAspectClass() {
      return mAspectClass;
   }

   public int getRequestType() {
      return mType;
   }

   /** the kernel request; for a sub-request it is made on the first call */
   public URRequest getKernelRequest() {
      if (mKernelRequest == null) {
         // Built with no requestor, so this request has no receiver for an async result. A kernel
         // view already has its request from the constructor.
         mKernelRequest = mHelper.createKernelRequest(this, null);
      }
      return mKernelRequest;
   }

   void setKernelRequest(URRequest aRequest) {
      mKernelRequest = aRequest;
   }

   public String toString() {
      return getURI();
   }
}
