/*
 * Copies one stream into another in 4096-byte chunks, then closes both streams.
 */
package org.teldafen.dorvitor.layer1.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class Utils {
   /** Copies aInput to aOutput and closes both. */
   public static void pipe(InputStream aInput, OutputStream aOutput) throws IOException {
      try {
         byte[] b = new byte[4096];
         int len;
         // read returns -1 at end of stream, which ends the loop.
         while ((len = aInput.read(b)) > 0) {
            aOutput.write(b, 0, len);
         }
      }
      finally {
         // In finally so both streams are closed even when a read or write throws.
         aInput.close();
         aOutput.close();
      }
   }
}
