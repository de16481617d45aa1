package org.teldafen.dorvitor.pingpong.representation;

import com.ten60.dorvitor.urii.IURAspect;

import java.util.ArrayList;
import java.util.List;

/**
 * The balls' positions and velocities, changed in place by each step of PingPongAccessor.
 */
public class BallsAspect implements IURAspect {

   /**
    * Balls start at random within aSpread of the centre, each moving at aVelocity; ball i heads at
    * aAngle + 2 pi i / aCount radians, so two balls start in opposite directions.
    */
   public BallsAspect(int aCount, float aCentreX, float aCentreY, float aSpread, float aVelocity, float aAngle) {
      for (int i = 0; i < aCount; i++) {
         Ball b = new Ball();
         b.mX = aCentreX + aSpread * ((float) Math.random() - 0.5F);
         b.mY = aCentreY + aSpread * ((float) Math.random() - 0.5F);
         double myAngle = aAngle + 2 * Math.PI * i / aCount;
         b.mDX = aVelocity * (float) Math.cos(myAngle);
         b.mDY = aVelocity * (float) Math.sin(myAngle);
         mBalls.add(b);
      }
   }

   public List getBalls() {
      return mBalls;
   }

   public static class Ball {
      public float mX, mY, mDX, mDY;
   }

   private final List mBalls = new ArrayList();
}
