/*
 * Aspect contract for representations that carry a parsed RDQL Query.
 */
package org.teldafen.dorvitor.rdf.jena.accessor.rdql;

import com.hp.hpl.jena.rdql.Query;
import com.ten60.dorvitor.urii.IURAspect;

public interface IAspectJenaQuery extends IURAspect
  {
  public Query getQuery();
  }
