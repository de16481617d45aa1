/*
 * Read view of one tick's result: ball count, each ball's integer position, and the largest impact
 * speed.
 */
package org.teldafen.dorvitor.pingpong.representation;

import com.ten60.dorvitor.urii.IURAspect;

import java.awt.Point;

public interface IAspectPingPong extends IURAspect {
   public int getBallCount();
   public Point getBallPosition(int aBall);

   public float maxImpactVelocity();
}
