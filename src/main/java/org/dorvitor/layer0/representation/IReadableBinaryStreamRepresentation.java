package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes that can be read as a stream.
 */
public interface IReadableBinaryStreamRepresentation {
   InputStream getInputStream() throws IOException;
}
