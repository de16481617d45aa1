/*
 * Reads or edits the Header and Body entries of the "message" argument's SOAP envelope, with the
 * operation chosen from the invoked accessor type through the static type-to-mode map. Add modes
 * append the root element of the "header" or "body" argument, creating that section first when it
 * is absent. Delete modes remove the first direct child whose local name matches that argument's
 * root, optionally also matching the "namespace" argument. Get modes return that child as a
 * document of its own. The SOAP version is decided by the envelope namespace, and the envelope
 * prefix is reused in every path.
 */
package org.teldafen.dorvitor.ws.soap.accessor;

import com.ten60.dorvitor.urii.IURRepresentation;

import java.net.URI;
import java.util.HashMap;

import org.teldafen.dorvitor.ws.soap.util.Utils;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processes a SOAP message part (Header or body) adding, removing or extracting 

 * <prep>
 * Accessor type: wsSOAPGetBody, wsSOAPAddHeader, wsSOAPDeleteHeader, wsSOAPAddBody, 
 * wsSOAPDeleteBody & wsSOAPGetHeader 
 * 
 * Availability: Synchronous
 * 
 * xml representation
 * </prep>  
 */ 
public class wsProcessSOAPMessagePart extends XAccessor
  {
                                                               
  

  /**
   * Accessor type names this class answers to; each is mapped through mMap to one of the mode
   * numbers below.
   */
  private static final String ADD_HEADER    = "wsSOAPAddHeader";  
  private static final String DELETE_HEADER = "wsSOAPDeleteHeader";
  private static final String ADD_BODY      = "wsSOAPAddBody";
  private static final String DELETE_BODY   = "wsSOAPDeleteBody";
  private static final String GET_HEADER    = "wsSOAPGetHeader";
  private static final String GET_BODY      = "wsSOAPGetBody";
   
  /**
   * Mode numbers only need to be distinct; they serve as the case labels of the switch in source.
   */
  private static final int ADD_HEADER_MODE = 1;
  private static final int DELETE_HEADER_MODE = 2;
  private static final int ADD_BODY_MODE = 3;
  private static final int DELETE_BODY_MODE = 4;
  private static final int GET_HEADER_MODE = 5;
  private static final int GET_BODY_MODE = 6;
   

  /**
   * Static, so it is shared by every instance; each constructor call puts the same six pairs
   * again, which only overwrites identical entries.
   */
  private static HashMap mMap = new HashMap(6);    
  
/**
Constructor for the accessor
  */

  public wsProcessSOAPMessagePart()
    {
    mMap.put(ADD_HEADER,    new Integer(ADD_HEADER_MODE));   
    mMap.put(DELETE_HEADER, new Integer(DELETE_HEADER_MODE));
    mMap.put(ADD_BODY,      new Integer(ADD_BODY_MODE));
    mMap.put(DELETE_BODY,   new Integer(DELETE_BODY_MODE));
    mMap.put(GET_HEADER,    new Integer(GET_HEADER_MODE));
    mMap.put(GET_BODY,      new Integer(GET_BODY_MODE));    

                    
    declareArgument("message",            true,  false);  
     
    // Declared optional, so each mode checks presence itself with argExists and throws when its
    // own header or body argument is missing.
    declareArgument("header",             false, false);  //required for header modes
    
    // role is used only by SOAP 1.2 header adds and actor only by SOAP 1.1 header adds; for
    // mustUnderstand only the presence of the argument matters.
    declareArgument("role",               false, false);  
    declareArgument("actor",              false, false);
    declareArgument("mustUnderstand",     false, false);
    
    // Narrows the matching done by the delete and get modes to one namespace URI; when it is
    // absent, the local name alone decides.
    declareArgument("namespace",          false, false);
    
    declareArgument("body",               false, false);
    
    declareThreadSafe();
    }
  
  protected IURRepresentation source(XAHelper aHelper) throws Exception
    {
    IURRepresentation result = null;
    
    IXAspect mxa = (IXAspect) aHelper.getResource(aHelper.getURI("message"), IXAspect.class).getAspect(IXAspect.class);
    DOMXDA message = new DOMXDA(mxa.getReadOnlyDocument(), true);
    
     //find out if we're SOAP 1.1 or 1.2

    String soapNS = message.getDocument().getDocumentElement().getNamespaceURI();
    
    // Only the exact SOAP 1.1 envelope namespace counts as 1.1; everything else is handled as SOAP
    // 1.2.
    boolean SOAP11 = soapNS.equals("http://schemas.xmlsoap.org/soap/envelope/");
    
    String envPrefix = message.getPrefix(soapNS);
    
    //find out how to call us    
    Object key = aHelper.getType();

    // An unmapped type yields null here and is rejected just below.
    Integer mode = (Integer) mMap.get(key);
    
    if (null == mode)
      throw new Exception("Unsupported accessor type");
    
    switch(mode.intValue())
      {
      case ADD_BODY_MODE:
        {
        if (!argExists(aHelper, "body"))
          throw new Exception("body argument not supplied");
        
        //we have a body so get a DOMXDA of it
        Document bodyDOM = aHelper.getXResource(aHelper.getURI("body")).getReadOnlyDocument();
        // A null result means the body root has no namespace, which is accepted only for SOAP 1.2.
        String namespaceName = bodyDOM.getDocumentElement().getNamespaceURI();
        
        //SOAP 1.1 requires all body entries to be namespaced
        if (namespaceName == null && SOAP11)
          {
          throw new Exception("SOAP 1.1 body part must have a namespace");
          }

        String localName = bodyDOM.getDocumentElement().getLocalName();
        String prefixName = bodyDOM.getDocumentElement().getPrefix();
        String fullName = prefixName != null ? prefixName + ":" + localName : localName;     
   
        DOMXDA body = new DOMXDA(bodyDOM);
        
        if (!message.isTrue(Utils.replacePrefix("/$1:Envelope/$1:Body",envPrefix)))
          {
          if (SOAP11)
            {
            DOMXDA temp = new DOMXDA(XMLUtils.getInstance().parse(new java.io.StringReader("<" + envPrefix + ":Body xmlns:" + envPrefix +"=\"" + "http://schemas.xmlsoap.org/soap/envelope/" + "\" />")), false);
            message.append(temp, "/", Utils.replacePrefix("/$1:Envelope", envPrefix));
            }
          else // SOAP 1.2
            {
            DOMXDA temp = new DOMXDA(XMLUtils.getInstance().parse(new java.io.StringReader("<" + envPrefix + ":Body xmlns:" + envPrefix +"=\"" + "http://www.w3.org/2003/05/soap-envelope" + "\" />")), false);
            message.append(temp, "/", Utils.replacePrefix("/$1:Envelope", envPrefix));
            }
          }
        
        // Appends the body document's root after any entries already in Body, so repeated calls
        // accumulate entries in call order.
        message.append(body, "/", "/" + envPrefix + ":Envelope/" + envPrefix + ":Body");
        
        }
      break;
      
      case ADD_HEADER_MODE:
        {

        if (!argExists(aHelper, "header"))
          throw new Exception("header argument not supplied");
        
        //we have a header so get a DOMXDA of it
        Document headerDOM = aHelper.getXResource(aHelper.getURI("header")).getReadOnlyDocument();
        
        // Header entries must be namespaced for both SOAP versions, unlike body entries.
        String namespaceName = headerDOM.getDocumentElement().getNamespaceURI();
        
        //header entries must be namespaced
        if (namespaceName == null)
          throw new Exception("SOAP header part must have a namespace");
        
        String localName = headerDOM.getDocumentElement().getLocalName();
        String prefixName = headerDOM.getDocumentElement().getPrefix();
   
        // The qualified name as written in the header argument is used below to address the
        // appended entry. For example, prefix t and local name Trans give t:Trans and the path
        // /env:Envelope/env:Header/t:Trans.
        String fullName = prefixName != null ? prefixName + ":" + localName : localName;     
   
        DOMXDA header = new DOMXDA(headerDOM);

        if (SOAP11)
          {
          //create a header if needed
          if (!message.isTrue(Utils.replacePrefix("/$1:Envelope/$1:Header",envPrefix)))
            {
            //need to add a header before the body
            DOMXDA temp = new DOMXDA(XMLUtils.getInstance().parse(new java.io.StringReader("<" + envPrefix + ":Header xmlns:" + envPrefix +"=\"" + "http://schemas.xmlsoap.org/soap/envelope/" + "\" />")), false);
            // The new Header is inserted before Body, not appended, so that it precedes the Body
            // inside Envelope.
            message.insertBefore(temp, "/", Utils.replacePrefix("/$1:Envelope/$1:Body", envPrefix));
            }
          
          //write the SOAP header to the XML 
          message.append(header, "/", "/" + envPrefix + ":Envelope/" + envPrefix + ":Header");

          //do we have an actor?
          if (argExists(aHelper, "actor"))
            {
            URI actor = aHelper.getURI("actor");
            // Adds an actor attribute in the envelope namespace to the header entry just written,
            // located through its qualified name.
            message.appendPath(Utils.replacePrefix("/$1:Envelope/$1:Header/",envPrefix) + fullName, "@" + envPrefix + ":actor", actor.toString());
            }
          }
        else //SOAP 1.2
          {
          //create a header if needed
          if (!message.isTrue(Utils.replacePrefix("/$1:Envelope/$1:Header",envPrefix)))
            {
            //need to add a header before the body
            DOMXDA temp = new DOMXDA(XMLUtils.getInstance().parse(new java.io.StringReader("<" + envPrefix + ":Header xmlns:" + envPrefix +"=\"" + "http://www.w3.org/2003/05/soap-envelope" + "\" />")), false);
            message.insertBefore(temp, "/", Utils.replacePrefix("/$1:Envelope/$1:Body", envPrefix));
            }
          
          //write the SOAP header to the XML 
          message.append(header, "/", "/" + envPrefix + ":Envelope/" + envPrefix + ":Header");
          
          //do we have a role?
          if (argExists(aHelper, "role"))
            {
            URI role = aHelper.getURI("role");
            // SOAP 1.2 uses a role attribute in place of the 1.1 actor attribute.
            message.appendPath(Utils.replacePrefix("/$1:Envelope/$1:Header/",envPrefix) + fullName, "@" + envPrefix + ":role", role.toString());
            }
          }
        //do we have an mustUnderstand argument?
        if (argExists(aHelper, "mustUnderstand"))
          {//only set when requested
          // The attribute value follows the version: "1" for SOAP 1.1 and "true" for 1.2. The
          // argument's own value is never read.
          message.appendPath(Utils.replacePrefix("/$1:Envelope/$1:Header/",envPrefix) + fullName, "@" + envPrefix + ":mustUnderstand", SOAP11 ? "1" : "true");
          }
        }
      break;
      
      case DELETE_BODY_MODE:
        {
        //is this method ok
        if (!argExists(aHelper, "body"))
          throw new Exception("body argument not supplied");
        
        //get our argumnets
        String namespace = null;
        // Without this argument, matching below ignores namespaces and takes the first child with
        // the right local name.
        if (argExists(aHelper, "namespace"))
          namespace = aHelper.getURI("namespace").toString();
        
        //find our element to delete

        NodeList nl = message.getNodeList(Utils.replacePrefix("/$1:Envelope/$1:Body",envPrefix));
       
        //should only by one
        Node n = message.getSingleNode(nl);
        
        // Only the local name of the body argument's root is used; its namespace is not read. For
        // example, <m:GetPrice xmlns:m="urn:x"/> yields GetPrice.
        String name = aHelper.getXResource(aHelper.getURI("body")).getXDA().eval("local-name(/*)").getStringValue();
        
        // Searches direct children of Body only; deeper elements with the same name are not found.
        n = getChildNodeMatching(n, name, namespace);

        if (n == null)
          {
          throw new Exception("Body entry not found");
          }
        
        // Removes the entry inside the message wrapper, so the returned result is the whole
        // envelope minus that entry.
        n.getParentNode().removeChild(n);
        }
      break;
      
      case DELETE_HEADER_MODE:
        {
        //is this method ok
        if (!argExists(aHelper, "header"))
          throw new Exception("header argument not supplied");
        
        //get our arguments
        String namespace = null;
        if (argExists(aHelper, "namespace"))
          namespace = aHelper.getURI("namespace").toString();
        
        //find our element to delete

        NodeList nl = message.getNodeList(Utils.replacePrefix("/$1:Envelope/$1:Header",envPrefix));
       
        //should only by one
        Node n = message.getSingleNode(nl);
        
        // As with body deletion, only the local name of the header argument's root is used for
        // matching.
        String name = aHelper.getXResource(aHelper.getURI("header")).getXDA().eval("local-name(/*)").getStringValue();
        
        n = getChildNodeMatching(n, name, namespace);

        if (n == null)
          {
          throw new Exception("Header entry not found");
          }
        
        // The Header element itself is kept even when its last entry is removed.
        n.getParentNode().removeChild(n);
        }
      break;
      
      case GET_BODY_MODE:
        {
        //is this method ok
        if (!argExists(aHelper, "body"))
          throw new Exception("body argument not supplied");
        
        //get our argumnets
        String namespace = null;
        if (argExists(aHelper, "namespace"))
          namespace = aHelper.getURI("namespace").toString();
        
        //find our element

        NodeList nl = message.getNodeList(Utils.replacePrefix("/$1:Envelope/$1:Body",envPrefix));
       
        Node n = message.getSingleNode(nl);
        
        String name = aHelper.getXResource(aHelper.getURI("body")).getXDA().eval("local-name(/*)").getStringValue();

        n = getChildNodeMatching(n, name, namespace);
        
        if (n == null)
          {
          throw new Exception("Body entry not found");
          }

        // Replaces the envelope wrapper with one holding just the matched entry, so get modes
        // return the entry alone rather than the envelope.
        message = new DOMXDA(message.getFragment(n), true);
        }
      break;
      

      case GET_HEADER_MODE:
        {
        //is this method ok
        if (!argExists(aHelper, "header"))
          throw new Exception("header argument not supplied");
        
        //get our argumnets
        String namespace = null;
        if (argExists(aHelper, "namespace"))
          namespace = aHelper.getURI("namespace").toString();
        
        //find our element

        NodeList nl = message.getNodeList(Utils.replacePrefix("/$1:Envelope/$1:Header",envPrefix));
       
        Node n = message.getSingleNode(nl);
         
        String name = aHelper.getXResource(aHelper.getURI("header")).getXDA().eval("local-name(/*)").getStringValue();

        n = getChildNodeMatching(n, name, namespace);
        
        if (n == null)
          {
          throw new Exception("Header entry not found");
          }
        
        // Like the body case, the result becomes only the matched header entry.
        message = new DOMXDA(message.getFragment(n), true);        
        }
      break;
      
      }
    
    // The same representation call serves every mode; the message variable holds either the edited
    // envelope or the extracted fragment.
    result = DOMXDAAspect.create(aHelper.getDependencyMeta("text/xml", 8)
                               , message
                                ); 
    return result;
    }
  
  /**
   * Walks the direct children of aParent in document order and skips every node that is not an
   * element. It returns the first element whose local name equals aLocalName and, when
   * aNamespaceName is non-null, whose namespace URI also equals it; otherwise it returns null. For
   * example, with children t:A in urn:1 and t:A in urn:2 and namespace urn:2, the second one is
   * returned.
   */
  private Node getChildNodeMatching(Node aParent, String aLocalName, String aNamespaceName)
    {
    Node n = null;
    
    NodeList nl = aParent.getChildNodes();
    for (int i = 0 ; i < nl.getLength() ; i ++)
      {
      if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
        {
        Node m = nl.item(i);
        if ( m.getLocalName().equals(aLocalName))
          {
          if (aNamespaceName == null || aNamespaceName.equals(m.getNamespaceURI()))
            {
            n = m;
            break;
            }
          }
        }
      }
    return n;
    }
    
  
  /**
   * An argument counts as present exactly when the helper gives a non-null URI for it.
   */
  private boolean argExists(XAHelper aHelper, String aArgument) throws Exception
    {
    return (aHelper.getURI(aArgument) != null );   
    }
  
   
     
  }
