/*
 * Returns a blank SOAP envelope fetched from one of two template resources. The template is chosen
 * by the type the accessor was invoked as: the 11 and 12 types fix the version, while plain
 * wsNewSOAPMessage copies the version of the "message" argument. The fetched template
 * representation is returned unchanged, and an unknown type raises an exception.
 */
package org.teldafen.dorvitor.ws.soap.accessor;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;

import java.net.URI;

import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;

/**
 * Generates an empty SOAP message (optionally the same version as an exisiting message)
  * <prep>
 * Accessor type: wsNewSOAPMessage11,
 * wsNewSOAPMessage12 & wsNewSOAPMessage
 * 
 * Availability: Synchronous
 * 
 * xml representation
 * </prep>  
 */

public class wsNewSOAPMessage extends XAccessor
	{
  
/**
Constructor for the accessor
	*/
	public wsNewSOAPMessage()
		{ 
		// Optional because only the plain wsNewSOAPMessage type reads it.
		declareArgument("message",   false, false);   
		
		declareThreadSafe();		
		}
		
	protected IURRepresentation source(XAHelper aHelper) throws Exception 
		{
    IURRepresentation result = null;

    String type = aHelper.getType();

    boolean useSOAP11;

    if (type.equals("wsNewSOAPMessage11"))
      useSOAP11 = true;
      
    else if (type.equals("wsNewSOAPMessage12"))
      useSOAP11 = false;
  
    else if (type.equals("wsNewSOAPMessage"))
      {
      IXAspect message = aHelper.getXResource(aHelper.getURI("message"));
      String soapNS = message.getReadOnlyDocument().getDocumentElement().getNamespaceURI();
      // Only the SOAP 1.1 envelope namespace picks the 1.1 template; any other namespace on the
      // given message's root gets the 1.2 template.
      useSOAP11 = soapNS.equals("http://schemas.xmlsoap.org/soap/envelope/");
      }
  
    else
      throw new Exception("Accessor type not recognized");
      
    if (useSOAP11)
      result = aHelper.getResource(URI.create("ffcpl:/org/teldafen/dorvitor/ws/soap/resources/SOAPMessage11.xml"), IURAspect.class);
    else
      result = aHelper.getResource(URI.create("ffcpl:/org/teldafen/dorvitor/ws/soap/resources/SOAPMessage12.xml"), IURAspect.class);
    
		return result;
		}

	}
