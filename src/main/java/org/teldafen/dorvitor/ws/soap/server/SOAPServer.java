/*
 * Serves a SOAP request by loading a server configuration, picking the port that matches the
 * request's endpoint and action, and handing the work to that port. The configuration comes from
 * the resource named by the config argument, or from a fixed default resource when that argument
 * is absent. Document-mode ports are served by re-issuing the request to the port's internal URI
 * and returning whatever that request produces. The endpoint argument is always needed; message,
 * action and config are optional.
 */
package org.teldafen.dorvitor.ws.soap.server;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urrequest.URRequest;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;

import org.teldafen.dorvitor.layer1.util.CompoundURIdentifier;
import org.teldafen.dorvitor.ws.soap.aspect.IAspectSOAPServerConfig;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAHelperExtra;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;

public class SOAPServer extends XAccessor{

	//Arguments:
	private static final String ARG_ENDPOINT = "endpoint";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_ACTION = "action";
	private static final String ARG_CONFIG = "config";

	//Resources:
	private static final String CONFIG_URI = "ffcpl:/etc/ConfigSOAPServer.xml";
		
	public SOAPServer() {
		declareArgument(ARG_ENDPOINT, true, true);
		declareArgument(ARG_MESSAGE, false, false);
		declareArgument(ARG_ACTION, false, true);
		declareArgument(ARG_CONFIG, false, true);
		
	}

	protected IURRepresentation source(XAHelper aHelper) throws Exception {
		// Uses the config argument's URI when one was given, otherwise CONFIG_URI, and fetches
		// that resource with the IAspectSOAPServerConfig aspect to get the parsed
		// SOAPServerConfig.
		SOAPServerConfig cfg = ((IAspectSOAPServerConfig)aHelper.getResource(aHelper.getURI(ARG_CONFIG)!=null ? aHelper.getURI(ARG_CONFIG) : URI.create(CONFIG_URI), IAspectSOAPServerConfig.class).getAspect(IAspectSOAPServerConfig.class)).getSOAPServerConfig();
		String action = null;
		String endpoint = aHelper.getURI(ARG_ENDPOINT).toString();
		URI actionURI = aHelper.getURI(ARG_ACTION);
		// A missing action becomes the empty string, the same value SOAPServicePort holds when its
		// configuration gave no action.
		if (actionURI!=null)
			action = actionURI.toString();
		else action = "";
		SOAPServicePort port = cfg.getPort(endpoint, action);
		IURRepresentation result = null;
		// No matching port for the endpoint/action pair ends the request with an exception instead
		// of returning null.
		if (port!=null) {
			if (port.isDocMode())
				result = invokeService(aHelper, port);
			else
				result = invokeRPC(aHelper, port);
		} else {
			throw new Exception("No port found for endpoint/action");
		}
		return result;
	}

	private IURRepresentation invokeService(XAHelper aHelper, SOAPServicePort aPort) throws Exception {
		//invoke internal service
		XAHelperExtra extra = (XAHelperExtra)aHelper;
		// Holds the resources to pass by value with the internal request; at most the one message
		// entry is ever added.
		HashMap map = new HashMap(1);
		CompoundURIdentifier curi = new CompoundURIdentifier(new URIdentifier(aPort.getInternal()));
		curi.addArg(ARG_ENDPOINT, aHelper.getURI(ARG_ENDPOINT).toString());
		if (aHelper.getURI(ARG_MESSAGE)!=null) {
			// The message is fetched now and attached under a fresh unique literal:param
			// identifier; the compound URI's message argument names that identifier, so the
			// internal service reaches the attached representation rather than the caller's URI.
			URIdentifier message = URIdentifier.getUnique("literal:param");
			curi.addArg(ARG_MESSAGE, message.toString());
			map.put(message, aHelper.getResource(aHelper.getURI(ARG_MESSAGE), IURAspect.class));
		}
		if (aHelper.getURI(ARG_ACTION)!=null)
			curi.addArg(ARG_ACTION, aHelper.getURI(ARG_ACTION).toString());
		// A SOURCE request for IURAspect, run in the caller's session with the caller's request
		// passed along.
		URRequest req = new URRequest(curi.toURI(), null, extra.getRequest().getSession(), getModule(), URRequest.RQT_SOURCE, null, extra.getRequest(), IURAspect.class);
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			URIdentifier key = (URIdentifier)i.next();
			req.addArg(key,(IURRepresentation)map.get(key));
		}
		// Blocks until the internal service answers, and returns its resource as this accessor's
		// result.
		return getScheduler().requestSynch(req).getResource();
	}

	private IURRepresentation invokeRPC(XAHelper aHelper, SOAPServicePort aPort) throws Exception {
		throw new Exception("RPC mode not supported yet");

	}

}
