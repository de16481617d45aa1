/*
 * An aspect that gives a resource's value as one boolean.
 */
package com.ten60.dorvitor.urii.aspect;

import com.ten60.dorvitor.urii.IURAspect;

/**
 * A boolean representation.
 */
public interface IAspectBoolean extends IURAspect {
   boolean isTrue();
}
