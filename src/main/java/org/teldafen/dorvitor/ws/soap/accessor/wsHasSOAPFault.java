/*
 * Answers true or false for whether the "message" argument's envelope has a Fault element directly
 * under its Body. The envelope namespace is read from the root element and its prefix is looked
 * up, so the same check serves SOAP 1.1 and 1.2 messages. The answer is returned as a boolean
 * representation.
 */
package org.teldafen.dorvitor.ws.soap.accessor;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.layer1.representation.BooleanAspect;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.ws.soap.util.Utils;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;
import org.teldafen.dorvitor.xml.xda.DOMXDA;

/**
 * Determines if a SOAP message has a fault or not
 * <prep>
 * Accessor type: wsHasSOAPFault
 * 
 * Availability: Synchronous
 * 
 * boolean representation
 * </prep> 
 */
public class wsHasSOAPFault extends XAccessor
	{

/**
Constructor for the accessor
	*/
	public wsHasSOAPFault()
		{ 
		declareArgument("message",  true, false);
		declareThreadSafe();		
		}
	
	protected IURRepresentation source(XAHelper aHelper) throws Exception 
		{

		IXAspect xa = (IXAspect) aHelper.getResource(aHelper.getURI("message"), IXAspect.class).getAspect(IXAspect.class);
    DOMXDA messageXDA = new DOMXDA(xa.getReadOnlyDocument(), false);          
    		
    String soapNS = messageXDA.getDocument().getDocumentElement().getNamespaceURI();
    
    String envPrefix = messageXDA.getPrefix(soapNS);
    
    // The path is evaluated as a boolean, so any matching Fault node gives true; Body entries
    // other than Fault, or a Fault nested deeper, give false.
    BooleanAspect aspect = new BooleanAspect(messageXDA.isTrue(Utils.replacePrefix("/$1:Envelope/$1:Body/$1:Fault", envPrefix)));
    
		return new MonoRepresentationImpl(aHelper.getDependencyMeta("application/boolean", 2), aspect);	
		}

  
	}
