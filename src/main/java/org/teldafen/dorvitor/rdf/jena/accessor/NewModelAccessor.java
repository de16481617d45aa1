/*
 * Answers each source request with a new, empty Jena model wrapped in a JenaModelAspect, so each
 * caller gets its own model to fill.
 */
package org.teldafen.dorvitor.rdf.jena.accessor;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ten60.dorvitor.urrequest.URRequest;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.rdf.jena.representation.JenaModelAspect;

public class NewModelAccessor extends NKFAccessorImpl
  {
  public NewModelAccessor()
    {
    super(0, true, URRequest.RQT_SOURCE);
    }
  
  public void processRequest(INKFConvenienceHelper aContext) throws Exception
    {
    // A fresh model is made on every call, so no state is shared between requests; unlike the
    // query transreptor, this response is not marked cacheable.
    Model m = ModelFactory.createDefaultModel();
    
    JenaModelAspect jma = new JenaModelAspect(m);
    INKFResponse resp = aContext.createResponseFrom(jma);
    aContext.setResponse(resp);
    }
  }
