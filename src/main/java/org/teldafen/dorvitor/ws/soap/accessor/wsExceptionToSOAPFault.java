/*
 * Builds a SOAP fault message by taking the envelope from the "message" argument, emptying its
 * Body and filling it with a Fault whose detail holds a copy of the "exception" document's /ex
 * element. The SOAP version comes from the namespace of the message's root element. The 1.1
 * envelope namespace gives the faultcode, faultstring, faultactor and detail layout, and any other
 * namespace gives the 1.2 Code, Reason, Role and Detail layout. The envelope's own prefix is
 * looked up and substituted into every path, so the result keeps whatever prefix the input used.
 */
package org.teldafen.dorvitor.ws.soap.accessor;

import com.ten60.dorvitor.urii.IURRepresentation;

import java.net.URI;

import org.teldafen.dorvitor.ws.soap.util.Utils;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;
import org.teldafen.dorvitor.xml.xda.DOMXDA;

/**
 * Converts a NK exception description to a SOAP fault
 * <prep>
 * Accessor name: wsExceptionToSOAPFault
 * 
 * Availability: Synchronous
 * 
 * xml representation
 * </prep> 
 */
public class wsExceptionToSOAPFault extends XAccessor
	{
   
/**
Constructor for the accessor
	*/

	public wsExceptionToSOAPFault()
		{ 
    declareArgument("message",           true, false); 
		declareArgument("exception",         true, false);
    declareArgument("actor",            false, false);
    
    declareArgument("role",             false, false);
    		
		declareThreadSafe();		
		}
		
	protected IURRepresentation source(XAHelper aHelper) throws Exception 
		{      

		IXAspect mxa = (IXAspect) aHelper.getResource(aHelper.getURI("message"), IXAspect.class).getAspect(IXAspect.class);
    DOMXDA messageXDA = new DOMXDA(mxa.getReadOnlyDocument(), true);          

    String soapNS = messageXDA.getDocument().getDocumentElement().getNamespaceURI();
    // Only an exact match of the SOAP 1.1 envelope namespace selects 1.1; the 1.2 namespace and
    // any other namespace take the 1.2 branch below.
    boolean SOAP11 = soapNS.equals("http://schemas.xmlsoap.org/soap/envelope/");
    
    String envPrefix = messageXDA.getPrefix(soapNS);
    
    // The $1 placeholders take the envelope prefix, so with prefix soap this becomes
    // /soap:Envelope/soap:Body, the base for all later edits.
    String bxp = Utils.replacePrefix( "/$1:Envelope/$1:Body", envPrefix );
    
    //remove anything in body
   
    messageXDA.delete(bxp + "/*");
    
		IXAspect exceptionAspect = (IXAspect) aHelper.getResource(aHelper.getURI("exception"), IXAspect.class).getAspect(IXAspect.class);
    
    if (SOAP11)
      {
      //add fault instruction
      String base = Utils.replacePrefix("/$1:Envelope/$1:Body/$1:Fault", envPrefix);

      // The Fault element must exist before the faultcode, faultstring and detail children can be
      // appended under the path held in base.
      messageXDA.appendPath(bxp, envPrefix + ":Fault", null);
      
      //faultcode
      messageXDA.appendPath(base, "faultcode", envPrefix + ":Server");
      //faultstring/id
      String id = exceptionAspect.getXDA().getText("/ex/id",false);
      // The faultstring carries the text of the exception's /ex/id element rather than a readable
      // message.
      messageXDA.appendPath(base, "faultstring", id);  

      //faultactor
      URI actor = aHelper.getURI("actor");
      // faultactor is written only when the optional actor argument is supplied; the role argument
      // is not read in this branch.
      if (null != actor)
        messageXDA.appendPath(base, "faultactor", actor.toString());
      
      // An empty detail is created first so that the next append has a target for the copied /ex
      // element.
      messageXDA.appendPath(base, "detail", "");
      //copy exception XML
      messageXDA.append(exceptionAspect.getXDA(), "/ex", base + "/detail");
      }
    else// SOAP 1.2
      {
      //set Code
      messageXDA.appendPath(bxp,Utils.replacePrefix("$1:Fault/$1:Code/$1:Value", envPrefix), envPrefix + ":Receiver");
      
      //set Reason
      messageXDA.appendPath(bxp + "/" + envPrefix + ":Fault",Utils.replacePrefix("$1:Reason/$1:Text", envPrefix), "DorviTorException");
      
      //set Role (if we have one)
      URI role = aHelper.getURI("role");
      // Role is written only for SOAP 1.2 and only when supplied; actor is ignored here.
      if (null != role)
        messageXDA.appendPath(bxp + "/" + envPrefix + ":Fault",envPrefix + ":Role", role.toString());
      
      //set up Detail
      messageXDA.appendPath(bxp + "/" + envPrefix + ":Fault",envPrefix + ":Detail",null);

      //copy exception XML into detail
      messageXDA.append(exceptionAspect.getXDA(), "/ex", Utils.replacePrefix(bxp + "/$1:Fault/$1:Detail",envPrefix));      
      }

		return DOMXDAAspect.create(aHelper.getDependencyMeta("text/xml", 4), messageXDA);
		}

	
	}
