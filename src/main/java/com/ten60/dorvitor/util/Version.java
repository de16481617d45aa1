package com.ten60.dorvitor.util;

/**
 * A dotted version number such as 1.2.3.
 */
public class Version {
   private int[] mNumbers;

   public Version(String aVersion) {
      String[] parts = aVersion.trim().split("\\.");
      mNumbers = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         mNumbers[i] = Integer.parseInt(parts[i]);
      }
   }

   public Version(int[] aNumbers) {
      mNumbers = aNumbers.clone();
   }

   /** a copy of the numbers */
   public int[] getNumbers() {
      return mNumbers.clone();
   }

   /** at least aCount numbers, missing ones as 0 */
   public String toString(int aCount) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < Math.max(aCount, mNumbers.length); i++) {
         if (i > 0) {
            sb.append('.');
         }
         sb.append(i < mNumbers.length ? mNumbers[i] : 0);
      }
      return sb.toString();
   }

   public String toString() {
      return toString(0);
   }
}
