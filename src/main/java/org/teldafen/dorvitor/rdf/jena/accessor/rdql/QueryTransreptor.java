/*
 * Turns RDQL text into a QueryAspect holding the parsed Query. supports selects this transreptor
 * by target type only; transrepresent reads the source at the system URI, takes the text from XML
 * or from a string aspect, parses it and sets a cacheable response.
 */
package org.teldafen.dorvitor.rdf.jena.accessor.rdql;

import com.hp.hpl.jena.rdql.Query;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectString;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.IAspectXDA;

public class QueryTransreptor extends NKFTransreptorImpl
  {
  public boolean supports(IURRepresentation aFrom, Class aTo)
    {
    // True when the target is IAspectJenaQuery or one of its supertypes, such as IURAspect; the
    // source representation is never inspected.
    return aTo.isAssignableFrom(IAspectJenaQuery.class);
    }

  protected void transrepresent(INKFConvenienceHelper aContext) throws Exception
    {
    IURRepresentation aFrom = aContext.source(INKFRequestReadOnly.URI_SYSTEM);
    String mime = aFrom.getMeta().getMimeType();
    String query = null;
    // XML mime types, or a source that already has an XDA aspect, take the XML path; everything
    // else is read as a plain string.
    if(mime.equals("text/xml") || mime.equals("application/xml") || aFrom.hasAspect(IAspectXDA.class))
      {
      IAspectXDA xa = (IAspectXDA)aContext.sourceAspect(INKFRequestReadOnly.URI_SYSTEM,IAspectXDA.class);
      
      query = xa.getXDA().getText("/rdql",false);
      }
    else
      {
      IAspectString sa = (IAspectString)aContext.sourceAspect(INKFRequestReadOnly.URI_SYSTEM,IAspectString.class);

      query = sa.getString();
      }
    QueryAspect qa = new QueryAspect(new Query(query));
    INKFResponse resp = aContext.createResponseFrom(qa);
    resp.setCacheable();
    aContext.setResponse(resp);
    }
  
  }
