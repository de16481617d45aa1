/*
 * Builds one response by pairing a DependencyMeta with a MultiRepresentationImpl that holds that
 * same meta, and serves both response APIs from this one object. Mime type, cost, cacheability,
 * expiry and headers are all written to the meta. Aspects are added to the representation, and
 * getResponse hands that representation out. The constructor that takes a single aspect starts
 * with mime type "content/unknown". A null aspect is stored as a VoidAspect, so the representation
 * is never empty, and getRepresentation turns it back into null.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.VoidAspect;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;
import org.dorvitor.request.IRequestResponseFields;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.representation.MultiRepresentationImpl;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;

/**
 * A response being built, for both APIs. Its settings go on its meta; there is no cache.
 */
public class NKFResponseImpl implements INKFResponse, org.dorvitor.layer0.nkf.INKFResponse {
   /**
    * Shared with mRepresentation, so a setter called after getResponse still changes the
    * representation that was handed out.
    */
   private DependencyMeta mMeta;
   private MultiRepresentationImpl mRepresentation;

   /** a response holding aAspect; a null aspect makes a void response */
   public NKFResponseImpl(Object aAspect) {
      mMeta = new DependencyMeta("content/unknown", 1);
      // Initial aspect capacity of two; addAspect can still grow past it.
      mRepresentation = new MultiRepresentationImpl(mMeta, 2);
      if (aAspect != null) {
         mRepresentation.addAspect(aAspect);
      }
      else {
         // Stands in for a missing aspect; getRepresentation maps it back to null.
         mRepresentation.addAspect(new VoidAspect());
      }
   }

   /** a response holding the aspects, mime type and headers of aFrom */
   public NKFResponseImpl(IURRepresentation aFrom) {
      mMeta = new DependencyMeta(aFrom, 1);
      // Headers are copied only when the source meta is a DependencyMeta; for any other meta the
      // new one keeps only what its own constructor gives it.
      if (aFrom.getMeta() instanceof DependencyMeta) {
         mMeta.getHeaders().putAll(((DependencyMeta) aFrom.getMeta()).getHeaders());
      }
      mRepresentation = new MultiRepresentationImpl(mMeta, 2);
      // addAspectsOf copies nothing unless aFrom is a MultiRepresentationImpl, and the response
      // then holds no aspects.
      mRepresentation.addAspectsOf(aFrom);
   }

   public IURRepresentation getResponse() {
      return mRepresentation;
   }

   public DependencyMeta getMeta() {
      return mMeta;
   }

   public void setMimeType(String aMimeType) {
      mMeta.setMimeType(aMimeType);
   }

   public void setCreationCost(int aCost) {
      mMeta.setCreationCost(aCost);
   }

   public void setCacheable() {
      mMeta.setCacheable();
   }

   public void setExpired() {
      mMeta.setExpired();
   }

   public void addAspect(Object aAspect) {
      mRepresentation.addAspect(aAspect);
   }

   /** the first aspect, or null for a void response */
   public Object getRepresentation() {
      // The empty check covers a response built from a representation that contributed no aspects;
      // get(0) would throw there.
      Object o = mRepresentation.getAspects().isEmpty() ? null : mRepresentation.getAspects().get(0);
      return o instanceof VoidAspect ? null : o;
   }

   public IRequestResponseFields getHeaders() {
      // The view reads the live header map, so getValue sees later setHeader calls, while getNames
      // copies the key set at the moment it is called.
      final Map headers = mMeta.getHeaders();
      return new IRequestResponseFields() {
         public Set getNames() {
            return new HashSet(headers.keySet());
         }

         public Object getValue(String aName) {
            return headers.get(aName);
         }
      };
   }

   public void setHeader(String aName, Object aValue) {
      mMeta.getHeaders().put(aName, aValue);
   }

   public void setHeaders(IRequestResponseFields aHeaders) {
      // Each name is put in turn, so incoming values replace existing values of the same name and
      // other headers are kept.
      for (Iterator i = aHeaders.getNames().iterator(); i.hasNext(); ) {
         String name = (String) i.next();
         setHeader(name, aHeaders.getValue(name));
      }
   }

   public void setExpiry(int aType) {
      // Only EXPIRY_ALWAYS has an effect here; every other type leaves the meta unchanged.
      if (aType == EXPIRY_ALWAYS) {
         mMeta.setExpired();
      }
   }

   public void setExpiry(int aType, INKFExpiryFunction aFunction) {
      // The one-argument rule is applied first; the function is stored only for EXPIRY_FUNCTION
      // and is ignored for any other type.
      setExpiry(aType);
      if (aType == EXPIRY_FUNCTION) {
         mMeta.setExpiry(aFunction);
      }
   }
}
