/*
 * Asks active:gateKeeperZone for the zones of three URIs.
 */
package org.teldafen.dorvitor.security;

import static org.junit.Assert.assertEquals;

import com.ten60.dorvitor.container.TestKernel;

import org.junit.Test;

/**
 * The first zone that fully matches wins; no match gives null.
 */
public class ZoneExampleTest {
   @Test
   public void testZones() throws Exception {
      assertEquals("ffcpl:/public/ok", TestKernel.run("source active:gateKeeperZone+uri@ffcpl:/public/index.html"));
      // A path with public further inside still maps to the member zone, since only a whole-URI
      // match counts.
      assertEquals("ffcpl:/member/ok", TestKernel.run("source active:gateKeeperZone+uri@ffcpl:/private/public/x"));
      assertEquals("null", TestKernel.run("source active:gateKeeperZone+uri@http://elsewhere/ffcpl:/x"));
   }
}
