package org.teldafen.dorvitor.ws.soap.aspect;

import com.ten60.dorvitor.urii.IURAspect;

import org.teldafen.dorvitor.ws.soap.server.SOAPServerConfig;

/**
 * Aspect holding the SOAP server configuration read from a SOAPServiceMap.
 */
public interface IAspectSOAPServerConfig extends IURAspect {
	SOAPServerConfig getSOAPServerConfig();
}
