package org.dorvitor.layer1.representation;

/**
 * A string whose whole value is known.
 */
public interface IDeterminateStringRepresentation {
   String getString();
}
