package org.teldafen.dorvitor.security.representation;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Data structure representing a zone-based security policy comprising a set of zones.
 * Policies are evaluated by testing for matches with the URI based on regular expressions.
 * The first zone that matches "wins" and is returned.
 * If no match occurs, null is returned.
 *
 */
public class GateKeeperPolicy
	{
	ArrayList mZones=new ArrayList(10);
	public void addZone(GateKeeperZone aZone)
		{
		mZones.add(aZone);		
		}
		
	/**
	 * Zones are tried in the order addZone added them, so earlier zones take precedence. Returns
	 * null when none match, including when the policy is empty.
	 */
	public GateKeeperZone testURI(String aURI)
		{
		Iterator zi=mZones.iterator();
		GateKeeperZone zone=null;
		while (zi.hasNext())
			{
			GateKeeperZone gkz=(GateKeeperZone)zi.next();
			if (gkz.matches(aURI))
				{
				zone=gkz;
				break;
				}
			}
		return zone;
		}

	}
