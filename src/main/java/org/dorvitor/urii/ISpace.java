package org.dorvitor.urii;

/**
 * An address space in which requests are resolved.
 */
public interface ISpace {
}
