package com.ten60.dorvitor.urii;

/**
 * Marker for one form of a resource's representation.
 */
public interface IURAspect {
}
