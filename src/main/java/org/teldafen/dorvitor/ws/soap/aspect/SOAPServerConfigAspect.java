/*
 * Wraps one SOAPServerConfig so it can travel as an aspect; the reference is fixed at construction
 * and returned unchanged.
 */
package org.teldafen.dorvitor.ws.soap.aspect;

import org.teldafen.dorvitor.ws.soap.server.SOAPServerConfig;

/**
 * Holds a SOAPServerConfig.
 */
public class SOAPServerConfigAspect implements IAspectSOAPServerConfig {

	private final SOAPServerConfig mConfig;

	public SOAPServerConfigAspect(SOAPServerConfig aConfig) {
		mConfig = aConfig;
	}

	public SOAPServerConfig getSOAPServerConfig() {
		return mConfig;
	}
}
