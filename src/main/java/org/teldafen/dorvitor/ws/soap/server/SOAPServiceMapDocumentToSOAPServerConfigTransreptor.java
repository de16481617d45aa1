/*
 * Turns a SOAPServiceMap XML document into a SOAPServerConfig and responds with it wrapped in a
 * SOAPServerConfigAspect. It sets the base URI first, from the document's own baseURI, else from
 * the baseURI in ffcpl:/etc/UserSOAPConfig.xml, else from the local canonical host name. Next it
 * adds each service element (name, endpoint, optional wsdl), then builds a SOAPServicePort from
 * each port element. The response, typed application/soap:serverconfig, is created only after
 * every entry has parsed.
 */
package org.teldafen.dorvitor.ws.soap.server;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.util.DorviTorException;

import java.net.InetAddress;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.ws.soap.aspect.IAspectSOAPServerConfig;
import org.teldafen.dorvitor.ws.soap.aspect.SOAPServerConfigAspect;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnlyIterator;

public class SOAPServiceMapDocumentToSOAPServerConfigTransreptor extends NKFTransreptorImpl {

	public boolean supports(IURRepresentation aFrom, Class aTo) {
		// isAssignableFrom holds when the requested type is IAspectSOAPServerConfig itself or one
		// of its supertypes.
		return (aFrom.hasAspect(IXAspect.class) || aFrom.hasAspect(IAspectBinaryStream.class)) && (aTo.isAssignableFrom(IAspectSOAPServerConfig.class));
	}

	protected void transrepresent(INKFConvenienceHelper context) throws Exception {
		IXAspect doc = (IXAspect) context.sourceAspect(INKFRequestReadOnly.URI_SYSTEM,IXAspect.class);
		SOAPServerConfig result = new SOAPServerConfig();

		String baseURI = null;
		if (doc.getXDA().isTrue("/SOAPServiceMap/baseURI")) {
			baseURI = doc.getXDA().getText("/SOAPServiceMap/baseURI", true);
		} else {
			//fall back to the baseURI of the user SOAP config, if any
			try {
				// Any exception while reading the user config is swallowed, so baseURI stays null
				// and the host-name fallback below applies.
				IXAspect portconfig = (IXAspect)context.sourceAspect("ffcpl:/etc/UserSOAPConfig.xml", IXAspect.class);
				baseURI = portconfig.getXDA().getText("/SOAPConfig/baseURI", true);
			} catch(Exception e) {};
		}
		if (baseURI==null) {
			baseURI = "http://"+InetAddress.getLocalHost().getCanonicalHostName();
		}
		result.setBaseURI(baseURI);

		// Any failure while loading services or ports is wrapped in one DorviTorException with
		// the original as its cause, and no response is created.
		try {
			//load services
			IXDAReadOnlyIterator i = doc.getXDA().readOnlyIterator("/SOAPServiceMap/service");
            // Each service needs name and endpoint or the whole transrepresentation fails; wsdl is
            // optional and is stored under the same endpoint key.
            while(i.hasNext()) {
				i.next();
				String name = null;
				String endpoint = null;
				if (i.isTrue("name"))
					name = i.getText("name", true);
				else throw new Exception("name not specified in SOAPServiceMap service");
				if (i.isTrue("endpoint"))
					endpoint = i.getText("endpoint", true);
				else throw new Exception("endpoint not specified in SOAPServiceMap service");
				result.addService(endpoint, name);
				if (i.isTrue("wsdl"))
					result.setWSDL(endpoint, i.getText("wsdl", true));
			}
			//load ports
			i = doc.getXDA().readOnlyIterator("/SOAPServiceMap/port");
            while(i.hasNext()) {
				i.next();
				SOAPServicePort port = new SOAPServicePort();
				// Only a type of "rpc", in any letter case, switches the port to RPC mode; any
				// other value, or no type, leaves the document-mode default.
				if(i.isTrue("type")) {
					String type = i.getText("type", true);
					if (type.toLowerCase().equals("rpc"))
						port.setDocMode(false);
				}
				if (i.isTrue("name"))
					port.setName(i.getText("name", true));
				else throw new Exception("name not specified in SOAPServiceMap port");
				if (i.isTrue("endpoint"))
					port.setEndpoint(i.getText("endpoint", true));
				else throw new Exception("endpoint not specified in SOAPServiceMap port");
				// The internal URI is required because SOAPServer builds its request to the
				// service from it for document-mode ports.
				if (i.isTrue("int"))
					port.setInternal(i.getText("int", true));
				else throw new Exception("int not specified - must provide internal URI");
				if (i.isTrue("action"))
					port.setAction(i.getText("action", true));
				// Schema is optional and stays null, but the element text is read whenever
				// messageIn exists.
				if (i.isTrue("messageIn")) {
					String schema = null;
					if (i.isTrue("messageIn/schema"))
						schema = i.getText("messageIn/schema", true);
					String element = i.getText("messageIn/element", true);
					MessageStruct ms = new MessageStruct(schema,element);
					port.setMessageIn(ms);
				}
				// Same rule as messageIn: optional schema, element read unconditionally.
				if (i.isTrue("messageOut")) {
					String schema = null;
					if (i.isTrue("messageOut/schema"))
						schema = i.getText("messageOut/schema", true);
					String element = i.getText("messageOut/element", true);
					MessageStruct ms = new MessageStruct(schema,element);
					port.setMessageOut(ms);
				}
				if (i.isTrue("class"))
					port.setClassname(i.getText("class", true));
				if (i.isTrue("doc"))
					port.setDoc(i.getText("doc", true));
				//add port to config
				result.addPort(port);
			}
			// Reached only if every service and port parsed; an earlier failure creates no
			// response.
			INKFResponse resp = context.createResponseFrom(new SOAPServerConfigAspect(result));
			resp.setMimeType("application/soap:serverconfig");
		} catch (Exception e) {
			DorviTorException nke = new DorviTorException("Failure in SOAPServiceMap Configuration Transreptor");
			nke.addCause(e);
			throw nke;
		}
	}
}
