package com.ten60.dorvitor.urii.aspect;

import com.ten60.dorvitor.urii.IURAspect;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A representation that can write itself as bytes.
 */
public interface IAspectBinaryStream extends IURAspect {
   void write(OutputStream aStream) throws IOException;
}
