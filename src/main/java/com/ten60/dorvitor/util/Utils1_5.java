package com.ten60.dorvitor.util;

/**
 * Tells whether the Java 5 APIs (System.nanoTime and later) are there.
 */
public class Utils1_5 {
   public static boolean isSuitable() {
      try {
         System.class.getMethod("nanoTime");
         return true;
      }
      catch (NoSuchMethodException e) {
         return false;
      }
   }
}
