package com.ten60.dorvitor.util;

/**
 * A failure with an id (what failed), a message (why) and a location (where).
 */
public class DorviTorException extends Exception {
   private String mId;
   private String mLocation;

   public DorviTorException(String aId) {
      this(aId, null, null);
   }

   public DorviTorException(String aId, String aMessage, String aLocation) {
      super(aMessage);
      mId = aId;
      mLocation = aLocation;
   }

   /** aCause itself when it is a DorviTorException, else one with aId, its message and aCause */
   public static DorviTorException wrap(String aId, Throwable aCause, String aLocation) {
      if (aCause instanceof DorviTorException) {
         return (DorviTorException) aCause;
      }
      DorviTorException result = new DorviTorException(aId, aCause.getMessage() != null ? aCause.getMessage() : aCause.toString(), aLocation);
      result.addCause(aCause);
      return result;
   }

   public String getId() {
      return mId;
   }

   public String getLocation() {
      return mLocation;
   }

   /** Keeps aCause as the cause; a null cause is ignored. */
   public void addCause(Throwable aCause) {
      if (aCause != null && getCause() == null) {
         initCause(aCause);
      }
   }

   public String toString() {
      StringBuilder sb = new StringBuilder(String.valueOf(mId));
      if (getMessage() != null) {
         sb.append(": ").append(getMessage());
      }
      if (mLocation != null) {
         sb.append(" [").append(mLocation).append(']');
      }
      for (Throwable t = getCause(); t != null; t = t.getCause()) {
         sb.append("\n  caused by ").append(t);
      }
      return sb.toString();
   }
}
