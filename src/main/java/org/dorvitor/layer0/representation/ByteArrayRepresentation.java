/*
 * Serves the held array as a stream; each getInputStream call returns a new stream reading the
 * same bytes from the start.
 */
package org.dorvitor.layer0.representation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Bytes held in memory.
 */
public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation {
   private byte[] mBytes;

   public ByteArrayRepresentation(byte[] aBytes) {
      mBytes = aBytes;
   }

   public InputStream getInputStream() {
      return new ByteArrayInputStream(mBytes);
   }
}
