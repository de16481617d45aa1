package com.ten60.dorvitor.urii.aspect;

import com.ten60.dorvitor.urii.IURAspect;

import java.io.IOException;
import java.io.Reader;

/**
 * A character representation read through a Reader.
 */
public interface IAspectReader extends IURAspect {
   Reader getReader() throws IOException;
}
