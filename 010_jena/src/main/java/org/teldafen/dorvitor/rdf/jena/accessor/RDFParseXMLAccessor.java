package org.teldafen.dorvitor.rdf.jena.accessor;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.rdf.jena.representation.JenaModelAspect;

/**
 * active:jRDFParseXML: parses the RDF/XML operand into a new Jena model.
 */
public class RDFParseXMLAccessor extends NKFAccessorImpl
  {
  public RDFParseXMLAccessor()
    {
    super(0, true, 1);
    }

  public void processRequest(INKFConvenienceHelper aContext) throws Exception
    {
    IAspectReadableBinaryStream operand = (IAspectReadableBinaryStream)aContext.sourceAspect("this:param:operand", IAspectReadableBinaryStream.class);
    Model m = ModelFactory.createDefaultModel();
    m.read(operand.getInputStream(), "");
    aContext.createResponseFrom(new JenaModelAspect(m)).setMimeType("application/rdf+xml");
    }
  }
