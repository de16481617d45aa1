/*
 * Wraps a String that can be read either as text or as UTF-8 bytes. create places it in a
 * MonoRepresentationImpl under the given meta.
 */
package org.teldafen.dorvitor.layer1.representation;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A string, also readable as its UTF-8 bytes.
 */
public class StringAspect implements IAspectString, IAspectReadableBinaryStream {
   private String mString;

   public StringAspect(String aString) {
      mString = aString;
   }

   /**
    * The resulting representation holds this aspect as its only aspect.
    */
   public static IURRepresentation create(IURMeta aMeta, String aString) {
      return new MonoRepresentationImpl(aMeta, new StringAspect(aString));
   }

   public String getString() {
      return mString;
   }

   public InputStream getInputStream() {
      // The bytes are encoded afresh on each call; nothing is cached.
      return new ByteArrayInputStream(mString.getBytes(StandardCharsets.UTF_8));
   }

   public int getContentLength() {
      // Counts UTF-8 bytes, not characters: "é" is one character but two bytes, giving 2.
      return mString.getBytes(StandardCharsets.UTF_8).length;
   }

   public void write(OutputStream aStream) throws IOException {
      aStream.write(mString.getBytes(StandardCharsets.UTF_8));
      // Flushed before returning; the stream is left open.
      aStream.flush();
   }

   public String toString() {
      return mString;
   }
}
