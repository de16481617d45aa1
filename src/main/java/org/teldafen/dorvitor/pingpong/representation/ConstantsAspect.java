/*
 * Holds the simulation's tuning constants as name-to-number entries, filled either with defaults
 * or by copying another constants aspect, and setValue replaces or adds single entries.
 */
package org.teldafen.dorvitor.pingpong.representation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConstantsAspect implements IAspectConstants {

   public ConstantsAspect() {
      // The defaults describe a 600 by 300 field with two balls of radius 4, a 32 by 32 bat, and
      // walls with full restitution and no friction.
      mConstants.put(BALL_COUNT, new Integer(2));
      mConstants.put(BALL_RADIUS, new Integer(4));

      mConstants.put(WALL_WIDTH, new Integer(600));
      mConstants.put(WALL_HEIGHT, new Integer(300));

      mConstants.put(DAMPING, new Float(0.001F));
      mConstants.put(GRAVITY, new Float(0.00F));

      mConstants.put(INITIAL_SPREAD, new Float(100.0F));
      mConstants.put(INITIAL_VELOCITY, new Float(8.0F));
      mConstants.put(INITIAL_VELOCITY_RADIANS, new Float(0.25F));

      mConstants.put(BAT_WIDTH, new Integer(32));
      mConstants.put(BAT_HEIGHT, new Integer(32));

      mConstants.put(BALL_BAT_RESTITUTION, new Float(0.8F));
      mConstants.put(BALL_BAT_FRICTION, new Float(0.25F));

      mConstants.put(BALL_WALL_RESTITUTION, new Float(1.0F));
      mConstants.put(BALL_WALL_FRICTION, new Float(0.0F));

      mConstants.put(INTERACTION_RANGE, new Float(40.0F));

      mConstants.put(ATTRACTION, new Float(0.00003F));
      mConstants.put(REPULSION, new Float(0.2F));
      mConstants.put(BALL_BALL_RESTITUTION, new Float(4));
   }

   public ConstantsAspect(IAspectConstants aOther) {
      // Copy constructor
      for (Iterator i = aOther.getNames(); i.hasNext();) {
         // Copies the Number references entry by entry, in the other aspect's name order.
         String myName = (String) i.next();
         mConstants.put(myName, aOther.getValue(myName));
      }
   }

   public Iterator getNames() {
      return mConstants.keySet().iterator();
   }

   public Number getValue(String aName) {
      // Returns null for a name that was never set.
      return (Number) mConstants.get(aName);
   }

   public void setValue(String aName, Number aNumber) {
      mConstants.put(aName, aNumber);
   }

   /**
    * LinkedHashMap makes getNames return names in the order they were first put.
    */
   private final Map mConstants = new LinkedHashMap();
}
