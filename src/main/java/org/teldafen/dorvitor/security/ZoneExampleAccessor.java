package org.teldafen.dorvitor.security;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.teldafen.dorvitor.security.representation.GateKeeperPolicy;
import org.teldafen.dorvitor.security.representation.GateKeeperZone;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;

/**
 * Example: tests the "uri" argument against a policy of two zones, public (ffcpl:/public/.*) before
 * member (ffcpl:/.*), and answers the valid URI of the first zone that matches, or "null".
 */
public class ZoneExampleAccessor extends XAccessor {

   public ZoneExampleAccessor() {
      declareArgument("uri", true, false);
   }

   protected IURRepresentation source(XAHelper aHelper) throws Exception {
      GateKeeperPolicy policy = new GateKeeperPolicy();
      policy.addZone(zone("ffcpl:/public/.*", "ffcpl:/public/ok"));
      policy.addZone(zone("ffcpl:/.*", "ffcpl:/member/ok"));
      GateKeeperZone zone = policy.testURI(aHelper.getURI("uri").toString());
      return StringAspect.create(aHelper.getDependencyMeta("text/plain", 1), zone == null ? "null" : zone.getValidURI());
   }

   private static GateKeeperZone zone(String aMatch, String aValidURI) {
      GateKeeperZone zone = new GateKeeperZone();
      zone.addMatch(aMatch);
      zone.setValidURI(aValidURI);
      return zone;
   }
}
