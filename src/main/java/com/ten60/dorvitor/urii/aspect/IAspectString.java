package com.ten60.dorvitor.urii.aspect;

import com.ten60.dorvitor.urii.IURAspect;

/**
 * A representation held as a string.
 */
public interface IAspectString extends IURAspect {
   String getString();
}
