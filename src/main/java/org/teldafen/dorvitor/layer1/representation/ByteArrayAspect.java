/*
 * Holds bytes taken from a ByteArrayOutputStream and serves them as a readable binary stream with
 * a known length.
 */
package org.teldafen.dorvitor.layer1.representation;

import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes held in memory.
 */
public class ByteArrayAspect implements IAspectReadableBinaryStream {
   private byte[] mBytes;

   public ByteArrayAspect(ByteArrayOutputStream aStream) {
      // toByteArray returns a copy, so later writes to aStream do not change this aspect.
      mBytes = aStream.toByteArray();
   }

   public InputStream getInputStream() {
      // A new stream on every call, so the bytes can be read any number of times.
      return new ByteArrayInputStream(mBytes);
   }

   public int getContentLength() {
      return mBytes.length;
   }

   public void write(OutputStream aStream) throws IOException {
      aStream.write(mBytes);
      // Flushed so the bytes reach the destination before returning; the stream is left open.
      aStream.flush();
   }
}
