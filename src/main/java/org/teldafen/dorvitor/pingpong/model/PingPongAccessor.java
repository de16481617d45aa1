/*
 * Runs one tick of a multi-ball simulation for each source request and records bat moves from sink
 * requests. processRequest dispatches on the request type. A sink stores the bat centre and its
 * last step in static fields. A source reads the tuning constants and loads or creates the ball
 * set from the transient cache. It then applies pairwise forces, damping, gravity, and wall and
 * bat bounces to each ball, writes the balls back to the cache, and returns them with the tick's
 * largest impact speed. The bat fields are static, so every instance sees the same bat and a
 * source uses whichever sink came last.
 */
package org.teldafen.dorvitor.pingpong.model;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urrequest.URRequest;

import java.awt.Rectangle;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.pingpong.representation.BallsAspect;
import org.teldafen.dorvitor.pingpong.representation.IAspectConstants;
import org.teldafen.dorvitor.pingpong.representation.IAspectPoint;
import org.teldafen.dorvitor.pingpong.representation.PingPongAspect;

public class PingPongAccessor extends NKFAccessorImpl {

   public PingPongAccessor() {
      super(false, 3);
   }

   public void processRequest(INKFConvenienceHelper aContext) throws Exception {
      // A source advances the game and returns its state, a sink moves the bat, and any other
      // request sets no response.
      switch(aContext.getThisRequest().getRequestType()) {
         case URRequest.RQT_SOURCE:
            getGameState(aContext);
            break;

         case URRequest.RQT_SINK:
            setBatPosition(aContext);
            break;
      }
   }

   /**
    * The bat velocity is the difference from the previous point, so a move from (100, 50) to (110,
    * 48) gives mBatXV 10 and mBatYV -2. The first sink compares against the initial 0, 0.
    */
   private void setBatPosition(INKFConvenienceHelper aContext) throws Exception {
      IAspectPoint myPoint = (IAspectPoint) aContext.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, IAspectPoint.class);

      mBatXV = myPoint.getX() - mBatX;
      mBatYV = myPoint.getY() - mBatY;

      mBatX = myPoint.getX();
      mBatY = myPoint.getY();
   }

   /**
    * Shared by all instances: the last bat centre and its last step, read by getGameState to build
    * the bat box and the push it gives a bouncing ball.
    */
   private static int mBatX, mBatY, mBatXV, mBatYV;

   private static Rectangle mLastBat = new Rectangle();

   private void getGameState(INKFConvenienceHelper aContext) throws Exception {
      // Every constant below is unboxed with intValue or floatValue, so each name read here must
      // map to a value in the constants aspect.
      IAspectConstants myConstants = (IAspectConstants) aContext.sourceAspect("ffcpl:/pingpong/constants/current", IAspectConstants.class);

      // Walls
      int aWallWidth = myConstants.getValue(IAspectConstants.WALL_WIDTH).intValue();
      int aWallHeight = myConstants.getValue(IAspectConstants.WALL_HEIGHT).intValue();

      // Balls
      // These are for the balls collectively
      int aBallCount = myConstants.getValue(IAspectConstants.BALL_COUNT).intValue();

      // These are for each individual ball
      int aBallRadius = myConstants.getValue(IAspectConstants.BALL_RADIUS).intValue();

      // Bats
      int aBatWidth = myConstants.getValue(IAspectConstants.BAT_WIDTH).intValue();
      int aBatHeight = myConstants.getValue(IAspectConstants.BAT_HEIGHT).intValue();

      // Collision dynamics and friction
      float aBallWallRestitution = myConstants.getValue(IAspectConstants.BALL_WALL_RESTITUTION).floatValue();
      float aBallWallFriction = myConstants.getValue(IAspectConstants.BALL_WALL_FRICTION).floatValue();

      float aBallBatRestitution = myConstants.getValue(IAspectConstants.BALL_BAT_RESTITUTION).floatValue();
      float aBallBatFriction = myConstants.getValue(IAspectConstants.BALL_BAT_FRICTION).floatValue();

      // Physics
      float aRange = myConstants.getValue(IAspectConstants.INTERACTION_RANGE).floatValue();
      float aAttraction = myConstants.getValue(IAspectConstants.ATTRACTION).floatValue();
      float aRepulsion = myConstants.getValue(IAspectConstants.REPULSION).floatValue();

      float aBallBallRestitution = myConstants.getValue(IAspectConstants.BALL_BALL_RESTITUTION).floatValue();

      float aDamping = myConstants.getValue(IAspectConstants.DAMPING).floatValue();
      float aGravity = myConstants.getValue(IAspectConstants.GRAVITY).floatValue();

      // Create or retrieve the ball objects
      BallsAspect myAspect = null;
      // A missing cache entry surfaces as NKFException, and a size mismatch after BALL_COUNT
      // changes sets myAspect to null; both lead to a fresh ball set below.
      try {
         myAspect = (BallsAspect) aContext.sourceAspect("transient:pingpong", BallsAspect.class);
         if (myAspect.getBalls().size() != aBallCount)
            myAspect = null;  // It's the wrong size - create a new one
      }
      catch (NKFException e) {
         // Will handle below
      }

      if (myAspect == null) {
         // Create the balls

         float aSpread = myConstants.getValue(IAspectConstants.INITIAL_SPREAD).floatValue();
         float aVelocity = myConstants.getValue(IAspectConstants.INITIAL_VELOCITY).floatValue();
         float aVelocityRadians = myConstants.getValue(IAspectConstants.INITIAL_VELOCITY_RADIANS).floatValue();

         // The new set gets the count, half the wall width and height, and the three initial
         // values; it reaches the cache only through the sinkAspect at the end of this tick.
         myAspect = new BallsAspect(aBallCount, aWallWidth / 2, aWallHeight / 2, aSpread, aVelocity, aVelocityRadians);
      }

      // Copies are taken before any ball moves, so each pair force uses start-of-tick values for
      // the other ball whatever the loop order.
      float[] myXSnapshot = new float[aBallCount];
      float[] myYSnapshot = new float[aBallCount];
      float[] myDXSnapshot = new float[aBallCount];
      float[] myDYSnapshot = new float[aBallCount];

      for (int i = 0; i < aBallCount; i++) {
         BallsAspect.Ball b = (BallsAspect.Ball) myAspect.getBalls().get(i);
         myXSnapshot[i] = b.mX;
         myYSnapshot[i] = b.mY;
         myDXSnapshot[i] = b.mDX;
         myDYSnapshot[i] = b.mDY;
      }

      // The bat box is grown by the ball radius on every side, so the ball centre can be tested as
      // a point; with the bat at x 100, width 32 and radius 4, it spans x 80 to 120.
      Rectangle myBat = new Rectangle(
         mBatX - (aBatWidth / 2) - aBallRadius,
         mBatY - (aBatHeight / 2) - aBallRadius,
         aBatWidth + (aBallRadius * 2),
         aBatHeight + (aBallRadius * 2)
      );

      float mi = 0.0F;  // Maximum impact velocity

      // Process the collision dynamics - move the balls
      for (int i = 0; i < aBallCount; i++) {
         BallsAspect.Ball b = (BallsAspect.Ball) myAspect.getBalls().get(i);

         float theta = b.mDX * b.mDX + b.mDY * b.mDY;        // Squared speed at this point in time

         float aForceX = 0.0F;
         float aForceY = 0.0F;

         for (int j = 0; j < aBallCount; j++) {
            if (j != i) {

               float aDistanceX = b.mX - myXSnapshot[j];
               float aDistanceY = b.mY - myYSnapshot[j];

               float aDistanceSquare = aDistanceX * aDistanceX + aDistanceY * aDistanceY;
               float aDistance = (float) Math.sqrt(aDistanceSquare);

               // Only balls closer than INTERACTION_RANGE interact. With the defaults at distance
               // 10, attraction is 100*0.00003/10.1, about 0.0003, and repulsion is 0.2/101, about
               // 0.002, so nearby balls push apart.
               if (aDistance < aRange) {
                  float aAttractionForce = aDistanceSquare * aAttraction;
                  aAttractionForce /= (aDistance + 0.1F);    // Non-linear fall-off of attraction

                  float aRepulsionForce = aRepulsion / (1.0F + aDistanceSquare);
                  float aRepulsionForceX = aRepulsionForce * aBallBallRestitution;
                  float aRepulsionForceY = aRepulsionForce * aBallBallRestitution;

                  // Each axis adds a pull toward the other ball, a push away from it, and a term
                  // opposing their relative velocity, scaled by BALL_BALL_RESTITUTION.
                  aForceX += -aDistanceX * aAttractionForce + aDistanceX * aRepulsionForce - aRepulsionForceX * (b.mDX - myDXSnapshot[j]);

                  aForceY += -aDistanceY * aAttractionForce + aDistanceY * aRepulsionForce - aRepulsionForceY * (b.mDY - myDYSnapshot[j]);

               }

            }

         }

         // At speed 8 (theta 64) with damping 0.001, f is 1/1.064, about 0.94, so the old velocity
         // keeps 94 percent before the forces are added.
         float f = 1.0F / (1.0F + aDamping * theta);   // Damping grows with speed

         b.mDX = b.mDX * f + aForceX;
         b.mDY = b.mDY * f + aForceY;

         // Check for out-of-the-universe problems
         if (Float.isNaN(b.mDX) || Float.isInfinite(b.mDX))
            b.mDX = (float) Math.random() - 0.5F;
         // Any component that overflowed is replaced by a random value in [-0.5, 0.5), so the ball
         // keeps a finite velocity.
         if (Float.isNaN(b.mDY) || Float.isInfinite(b.mDY))
            b.mDY = (float) Math.random() - 0.5F;

         // Gravity is added after the overflow check and before the position step, so it shapes
         // this tick's move.
         b.mDY += aGravity;

         b.mX += b.mDX;
         b.mY += b.mDY;

         // Balls must remain within the walls

         if (b.mX < aBallRadius) {
            // mi records the speed before reflection. The new velocity points back inside, scaled
            // by BALL_WALL_RESTITUTION, the ball is clamped to the wall, and friction trims the
            // other component. X and y are checked separately, so a corner hit bounces both.
            mi = max(mi, b.mDX);
            b.mDX = aBallWallRestitution * Math.abs(b.mDX);
            b.mX = aBallRadius;
            b.mDY *= (1.0F - aBallWallFriction);
         }
         else if (b.mX > aWallWidth - aBallRadius) {
            mi = max(mi, b.mDX);
            b.mDX = -aBallWallRestitution * Math.abs(b.mDX);
            b.mX = aWallWidth - aBallRadius;
            b.mDY *= (1.0F - aBallWallFriction);
         }

         if (b.mY < aBallRadius) {
            mi = max(mi, b.mDY);
            b.mDY = aBallWallRestitution * Math.abs(b.mDY);
            b.mY = aBallRadius;
            b.mDX *= (1.0F - aBallWallFriction);
         }
         else if (b.mY > aWallHeight - aBallRadius) {
            mi = max(mi, b.mDY);
            b.mDY = -aBallWallRestitution * Math.abs(b.mDY);
            b.mY = aWallHeight - aBallRadius;
            b.mDX *= (1.0F - aBallWallFriction);
         }

         // Ball bounce

         // Which side?

         if (intersect(myBat, (int) b.mX, (int) b.mY)) {
            // r1x and r1y are the distances from the box's left and top edges; r2x and r2y are the
            // distances from its right and bottom edges.
            int r1x = (int) b.mX - myBat.x;
            int r1y = (int) b.mY - myBat.y;

            int r2x = myBat.width + myBat.x - (int) b.mX;
            int r2y = myBat.height + myBat.y - (int) b.mY;

            float vx = mBatXV;
            float vy = mBatYV;

            // Top is chosen when the ball is nearer the top edge than the left and right edges and
            // lies in the upper half. In a box from 80 to 120, a ball at (100, 82) gives r1x 20,
            // r1y 2 and r2x 20, so it is placed at y 79 with dY of 0.8 times (bat dY minus its
            // speed). Otherwise left or right is picked by which half the ball is in.
            if (r1x > r1y && r2x > r1y && r1y < myBat.height / 2) {
               // Bounce off top
               mi = max(mi, b.mDY);
               b.mY = myBat.y - 1;
               // Bat motion carries into the bounce: its step along the normal shifts the new
               // velocity, and BALL_BAT_FRICTION passes part of its sideways step to the ball.
               b.mDY = aBallBatRestitution * (vy - Math.abs(b.mDY));
               b.mDX += vx * aBallBatFriction;
            }
            else if (r1x > r2y && r2x > r2y && r1y > myBat.height / 2) {
               // Bounce off bottom
               mi = max(mi, b.mDY);
               b.mY = myBat.y + myBat.height + 1;
               b.mDY = aBallBatRestitution * (vy + Math.abs(b.mDY));
               b.mDX += vx * aBallBatFriction;
            }
            else if (r1x < myBat.width / 2) {
               // Bounce off left
               mi = max(mi, b.mDX);
               b.mX = myBat.x - 1;
               b.mDX = aBallBatRestitution * (vx - Math.abs(b.mDX));
               b.mDY += vy * aBallBatFriction;
            }
            else {
               // Bounce off right
               mi = max(mi, b.mDX);
               b.mX = myBat.x + myBat.width + 1;
               b.mDX = aBallBatRestitution * (vx + Math.abs(b.mDX));
               b.mDY += vy * aBallBatFriction;
            }
         }

         mLastBat = myBat;
      }

      // Save the new state back into the transient cache

      aContext.sinkAspect("transient:pingpong", myAspect);

      // Create the real aspect and return it

      IURAspect myPingPongAspect = new PingPongAspect(myAspect, mi);

      INKFResponse myResponse = aContext.createResponseFrom(myPingPongAspect);

      myResponse.setExpired();                         // Make sure caches don't get in the way
      aContext.setResponse(myResponse);
   }

   /**
    * Running maximum of absolute speeds: max(3, -5) is 5 and max(5, 2) stays 5, so mi stays 0 when
    * nothing is hit.
    */
   private static float max(float aOld, float aVelocity) {
      float aAbsolute = Math.abs(aVelocity);
      return aAbsolute > aOld ? aAbsolute : aOld;
   }

   /**
    * Half-open test: a point on the left or top edge counts and one on the right or bottom edge
    * does not, so x 120 misses a box starting at 80 with width 40.
    */
   private static boolean intersect(Rectangle aRectangle, int aX, int aY) {
      int minX = aRectangle.x;
      int minY = aRectangle.y;
      int maxX = minX + aRectangle.width;
      int maxY = minY + aRectangle.height;

      return aX >= minX && aX < maxX && aY >= minY && aY < maxY;
   }
}
