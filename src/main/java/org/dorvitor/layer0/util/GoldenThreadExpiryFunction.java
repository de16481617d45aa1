package org.dorvitor.layer0.util;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;

/**
 * Valid until invalidated, e.g. by a later write to the resource it guards.
 */
public class GoldenThreadExpiryFunction implements INKFExpiryFunction {
   private final String mName;
   private volatile boolean mInvalid;

   public GoldenThreadExpiryFunction(String aName) {
      mName = aName;
   }

   public void invalidate() {
      mInvalid = true;
   }

   public boolean isExpired() {
      return mInvalid;
   }

   public String toString() {
      return mName;
   }
}
