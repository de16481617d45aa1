package org.teldafen.dorvitor.rdf.jena.transreptor;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequest;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.rdf.jena.representation.IAspectJenaModel;

/**
 * @brief Transreptor simply wraps the jRDFParse module.
 * 
 *
 */
public class XML_RDFParserTransreptor extends NKFTransreptorImpl {

  public boolean supports(IURRepresentation aFrom, Class aTo) {
    // Any target that IAspectJenaModel can be assigned to is accepted, and the source is not
    // checked.
    return aTo.isAssignableFrom(IAspectJenaModel.class);
  }

  /**
   * @brief Simply wrap the jRDFParser module.
   *
   */
  protected void transrepresent(INKFConvenienceHelper aContext) throws Exception {
    INKFRequest req = aContext.createSubRequest();
    req.setURI("active:jRDFParseXML");

    // The source of this request is passed to the parser as its operand.
    req.addArgument("operand", aContext.source(INKFRequestReadOnly.URI_SYSTEM));
    IURRepresentation rep = aContext.issueSubRequest(req);
    INKFResponse resp = aContext.createResponseFrom(rep);
    
    aContext.setResponse(resp);

  }
}
