package org.teldafen.dorvitor.layer1.meta;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;

/**
 * Meta of a response: mime type, creation cost, cacheable and expiry settings and headers. There is
 * no response cache, so these are only recorded. It is expired when set so, when its expiry
 * function says so, or when a representation it depends on is expired.
 */
public class DependencyMeta implements IURMeta {
   private String mMimeType;
   private int mCost;
   private boolean mExpired;
   private boolean mCacheable;
   private boolean mIntermediate;
   private INKFExpiryFunction mExpiry;
   private List mDependencies = new ArrayList(2);
   private Map mHeaders = new LinkedHashMap();

   public DependencyMeta(String aMimeType, int aCost) {
      mMimeType = aMimeType;
      mCost = aCost;
   }

   /** Takes the mime type of aFrom and depends on it. */
   public DependencyMeta(IURRepresentation aFrom, int aCost) {
      this(aFrom.getMeta().getMimeType(), aCost);
      addDependency(aFrom);
   }

   public void addDependency(IURRepresentation aDependency) {
      if (aDependency != null) {
         mDependencies.add(aDependency);
      }
   }

   public String getMimeType() {
      return mMimeType;
   }

   public void setMimeType(String aMimeType) {
      mMimeType = aMimeType;
   }

   public int getCreationCost() {
      return mCost;
   }

   public void setCreationCost(int aCost) {
      mCost = aCost;
   }

   public boolean isCacheable() {
      return mCacheable;
   }

   public void setCacheable() {
      mCacheable = true;
   }

   public void setExpired() {
      mExpired = true;
   }

   public void setExpiry(INKFExpiryFunction aExpiry) {
      mExpiry = aExpiry;
   }

   public boolean isExpired() {
      if (mExpired || (mExpiry != null && mExpiry.isExpired())) {
         return true;
      }
      for (int i = 0; i < mDependencies.size(); i++) {
         if (((IURRepresentation) mDependencies.get(i)).getMeta().isExpired()) {
            return true;
         }
      }
      return false;
   }

   public boolean isIntermediate() {
      return mIntermediate;
   }

   public void setIntermediate(boolean aIntermediate) {
      mIntermediate = aIntermediate;
   }

   /** the response headers, name to value */
   public Map getHeaders() {
      return mHeaders;
   }
}
