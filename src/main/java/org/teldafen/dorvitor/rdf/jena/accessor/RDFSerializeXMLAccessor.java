/*
 * Serves a source request by reading the operand argument as a Jena model aspect, writing the
 * whole model as RDF/XML into an in-memory buffer, and answering those bytes with the
 * application/rdf+xml mime type.
 */
package org.teldafen.dorvitor.rdf.jena.accessor;

import com.ten60.dorvitor.urrequest.URRequest;

import java.io.ByteArrayOutputStream;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.layer1.representation.ByteArrayAspect;
import org.teldafen.dorvitor.rdf.jena.representation.IAspectJenaModel;

/**
 * active:jRDFSerializeXML: writes the Jena model operand as RDF/XML bytes.
 */
public class RDFSerializeXMLAccessor extends NKFAccessorImpl
  {
  public RDFSerializeXMLAccessor()
    {
    super(0, true, URRequest.RQT_SOURCE);
    }

  public void processRequest(INKFConvenienceHelper aContext) throws Exception
    {
    IAspectJenaModel operand = (IAspectJenaModel)aContext.sourceAspect("this:param:operand", IAspectJenaModel.class);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The full serialization sits in memory before any response exists, so a large model costs its
    // whole RDF/XML size in heap.
    operand.getModel().write(baos, "RDF/XML");
    aContext.createResponseFrom(new ByteArrayAspect(baos)).setMimeType("application/rdf+xml");
    }
  }
