/*
 * Holds one boolean fixed at construction; isTrue returns it and toString gives "true" or "false".
 */
package org.teldafen.dorvitor.layer1.representation;

import com.ten60.dorvitor.urii.aspect.IAspectBoolean;

/**
 * A boolean value.
 */
public class BooleanAspect implements IAspectBoolean {
   private boolean mValue;

   public BooleanAspect(boolean aValue) {
      mValue = aValue;
   }

   public boolean isTrue() {
      return mValue;
   }

   public String toString() {
      return Boolean.toString(mValue);
   }
}
