/*
 * Integer x, y point that a sink request supplies as the bat position.
 */
package org.teldafen.dorvitor.pingpong.representation;

import com.ten60.dorvitor.urii.IURAspect;

public interface IAspectPoint extends IURAspect {
   public int getX();
   public int getY();
}
