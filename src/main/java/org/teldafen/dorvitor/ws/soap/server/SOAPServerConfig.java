package org.teldafen.dorvitor.ws.soap.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The services and ports of a SOAPServiceMap. A port is found by its endpoint and action.
 */
public class SOAPServerConfig {

	private String mBaseURI;
	/** endpoint to service name */
	private final Map mServices = new HashMap();
	/** endpoint to wsdl */
	private final Map mWSDL = new HashMap();
	/** endpoint and action to port */
	private final Map mPorts = new HashMap();

	public void setBaseURI(String aBaseURI) {
		mBaseURI = aBaseURI;
	}

	public void addService(String aEndpoint, String aName) {
		mServices.put(aEndpoint, aName);
	}

	public void setWSDL(String aEndpoint, String aWSDL) {
		mWSDL.put(aEndpoint, aWSDL);
	}

	public void addPort(SOAPServicePort aPort) {
		mPorts.put(key(aPort.getEndpoint(), aPort.getAction()), aPort);
	}

	/** the port of aEndpoint and aAction, or null */
	public SOAPServicePort getPort(String aEndpoint, String aAction) {
		return (SOAPServicePort) mPorts.get(key(aEndpoint, aAction));
	}

	private static String key(String aEndpoint, String aAction) {
		return aEndpoint + " " + aAction;
	}
}
