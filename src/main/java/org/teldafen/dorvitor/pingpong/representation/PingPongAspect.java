/*
 * Wraps the ball set and the tick's peak impact speed as the returned result; ball positions are
 * read from the held set each time they are asked for.
 */
package org.teldafen.dorvitor.pingpong.representation;

import java.awt.Point;

public class PingPongAspect implements IAspectPingPong {
   public PingPongAspect(BallsAspect aAspect, float aMaxImpactVelocity) {
      mAspect = aAspect;
      mMaxImpactVelocity = aMaxImpactVelocity;
   }

   public int getBallCount() {
      return mAspect.getBalls().size();
   }

   public Point getBallPosition(int aBall) {
      BallsAspect.Ball b = (BallsAspect.Ball) mAspect.getBalls().get(aBall);
      // The int cast truncates toward zero, so 12.9 becomes 12.
      return new Point((int) b.mX, (int) b.mY);
   }

   public float maxImpactVelocity() {
      return mMaxImpactVelocity;
   }

   private BallsAspect mAspect;
   private float mMaxImpactVelocity;
}
