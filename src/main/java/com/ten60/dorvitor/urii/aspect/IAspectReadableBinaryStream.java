package com.ten60.dorvitor.urii.aspect;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte representation that can also be read as a stream; the length is -1 when unknown.
 */
public interface IAspectReadableBinaryStream extends IAspectBinaryStream {
   InputStream getInputStream() throws IOException;

   int getContentLength();
}
