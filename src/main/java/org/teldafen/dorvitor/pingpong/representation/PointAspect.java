package org.teldafen.dorvitor.pingpong.representation;

/**
 * An integer point, such as the bat centre.
 */
public class PointAspect implements IAspectPoint {
   public PointAspect(int aX, int aY) {
      mX = aX;
      mY = aY;
   }

   public int getX() {
      return mX;
   }

   public int getY() {
      return mY;
   }

   private final int mX, mY;
}
