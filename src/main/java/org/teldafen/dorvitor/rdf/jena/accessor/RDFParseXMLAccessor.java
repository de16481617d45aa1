package org.teldafen.dorvitor.rdf.jena.accessor;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.urrequest.URRequest;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.rdf.jena.representation.JenaModelAspect;

/**
 * active:jRDFParseXML: parses the RDF/XML operand into a new Jena model.
 */
public class RDFParseXMLAccessor extends NKFAccessorImpl
  {
  public RDFParseXMLAccessor()
    {
    super(0, true, URRequest.RQT_SOURCE);
    }

  public void processRequest(INKFConvenienceHelper aContext) throws Exception
    {
    IAspectReadableBinaryStream operand = (IAspectReadableBinaryStream)aContext.sourceAspect("this:param:operand", IAspectReadableBinaryStream.class);
    Model m = ModelFactory.createDefaultModel();
    // relative URIs in the document resolve against the operand's URI; an operand passed by value
    // (as the parser transreptor passes it) is the resource of the request that issued this one
    URRequest request = aContext.getKernelHelper().getThisKernelRequest();
    String base = ((NKFHelperImpl)aContext).resolve("this:param:operand");
    if (request.getArg(new URIdentifier(base)) != null)
      base = request.getParent().getURI().toString();
    m.read(operand.getInputStream(), base);
    aContext.createResponseFrom(new JenaModelAspect(m)).setMimeType("application/rdf+xml");
    }
  }
