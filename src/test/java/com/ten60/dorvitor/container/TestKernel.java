package com.ten60.dorvitor.container;

import java.io.File;
import java.nio.file.Files;

/**
 * Boots one kernel, from a fresh install folder, for every test, and runs typed commands on it.
 */
public class TestKernel {
   private static Container sContainer;

   public static synchronized Container get() throws Exception {
      if (sContainer == null) {
         File install = Files.createTempDirectory("dorvitor").toFile();
         sContainer = new Container(install);
         sContainer.boot();
         sContainer.startTransports();
      }
      return sContainer;
   }

   /** what the start prints for one typed command */
   public static String run(String aCommand) throws Exception {
      return get().execute(aCommand);
   }
}
