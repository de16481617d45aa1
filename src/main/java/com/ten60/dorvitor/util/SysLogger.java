package com.ten60.dorvitor.util;

/**
 * The system log: levels 0 (severe) to 7 (debug); messages up to the level of the
 * dorvitor.loglevel property (6 by default) go to standard error.
 */
public class SysLogger {
   private static final int LEVEL = Integer.getInteger("dorvitor.loglevel", 6).intValue();

   public static void log(int aLevel, Object aSource, String aMessage) {
      if (aLevel <= LEVEL) {
         String source = aSource instanceof Class ? ((Class) aSource).getName() : aSource.getClass().getName();
         System.err.println("[" + aLevel + "] " + source + ": " + aMessage);
      }
   }
}
