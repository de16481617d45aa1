package org.teldafen.dorvitor.security.representation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data structure representing a security zone.  A zone has a set of matches.
 * Matches are Pattern objects generated from String regular expressions applied to URIs.
 *
 */
public class GateKeeperZone
	{
	private ArrayList mMatches=new ArrayList(10);
	private String mValid;
	private String mNotValid;

	public void addMatch(String aMatch)
		{
		// An invalid expression throws PatternSyntaxException here, and the zone is left
		// unchanged.
		Pattern p=Pattern.compile(aMatch);
		mMatches.add(p);
		}

	public boolean matches(String aURI)
		{
		Iterator i=mMatches.iterator();
		boolean matches=false;
		while (i.hasNext())
			{
			Pattern p=(Pattern)i.next();
			Matcher m=p.matcher(aURI);
			// matches() requires the whole URI to fit the pattern, so "/a" matches neither "/a/b"
			// nor "x/a".
			if (m.matches())
				{
				matches=true;
				break;
				}
			}
		return matches;
		}

	public void setValidURI (String aURI)
		{
		mValid=aURI;
		}

	/**
	 * @return the validURI
	 */
	public String getValidURI ()
		{
		return mValid;
		}

	public String getNotValidURI()
		{
		return mNotValid;
		}

	public void setNotValidURI(String aURI)
		{
		mNotValid=aURI;
		}

	}
