package org.teldafen.dorvitor.ws.soap.util;

/**
 * Helpers shared by the SOAP accessors.
 */
public class Utils
	{
	/** aTemplate with every "$1" replaced by aPrefix, e.g. "/$1:Envelope" with "env" gives "/env:Envelope" */
	public static String replacePrefix(String aTemplate, String aPrefix)
		{
		return aTemplate.replace("$1", aPrefix);
		}
	}
