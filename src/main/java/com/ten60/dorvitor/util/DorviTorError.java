package com.ten60.dorvitor.util;

/**
 * A request that ended in a Java Error, such as a missing class.
 */
public class DorviTorError extends Error {
   private String mId;

   public DorviTorError(String aId, String aMessage, Throwable aCause) {
      super(aMessage, aCause);
      mId = aId;
   }

   public String getId() {
      return mId;
   }

   public String toString() {
      return mId + ": " + getMessage();
   }
}
