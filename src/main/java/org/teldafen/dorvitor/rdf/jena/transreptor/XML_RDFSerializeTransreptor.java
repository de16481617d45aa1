/*
 * Converts a representation holding a Jena model into XML or a binary stream by delegating to the
 * active:jRDFSerializeXML service. supports gates the conversion, then transrepresent passes the
 * system source as operand, issues the sub-request and returns its result.
 */
package org.teldafen.dorvitor.rdf.jena.transreptor;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequest;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.rdf.jena.representation.IAspectJenaModel;
import org.teldafen.dorvitor.xml.representation.IXAspect;

/**
 * @brief Transreptor simply wraps the jRDFSerialize module.
 * 
 *
 */
public class XML_RDFSerializeTransreptor extends NKFTransreptorImpl {

  public boolean supports(IURRepresentation aFrom, Class aTo) {
    return aFrom.hasAspect(IAspectJenaModel.class) &&
      (aTo.isAssignableFrom(IXAspect.class) || 
          aTo.isAssignableFrom(IAspectBinaryStream.class)
      );
  }

  /**
   * @brief Simply wrap the jRDFSerialize module.
   *
   */
  protected void transrepresent(INKFConvenienceHelper aContext) throws Exception {
    // The aspect class asked of this request decides below whether the sub-request must yield XML.
    Class aTo = aContext.getThisRequest().getAspectClass();

    INKFRequest req = aContext.createSubRequest();
    req.setURI("active:jRDFSerializeXML");

    req.addArgument("operand", aContext.source(INKFRequestReadOnly.URI_SYSTEM));
    
    // For other targets the sub-request keeps the aspect class createSubRequest gave it.
    if(aTo.isAssignableFrom(IXAspect.class)) {
      req.setAspectClass(IXAspect.class);
    }
    
    IURRepresentation result = aContext.issueSubRequest(req);
    INKFResponse resp = aContext.createResponseFrom(result);
    
    // The response takes the source's mime type, not the sub-result's.
    resp.setMimeType(aContext.source(INKFRequestReadOnly.URI_SYSTEM).getMeta().getMimeType());
    aContext.setResponse(resp);

  }
}
