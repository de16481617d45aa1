/*
 * Holds the Query passed in at construction and returns that same reference from getQuery.
 */
package org.teldafen.dorvitor.rdf.jena.accessor.rdql;

import com.hp.hpl.jena.rdql.Query;

public class QueryAspect implements IAspectJenaQuery
  {
  Query mQuery;
  
  public QueryAspect(Query aQuery)
    {
    mQuery = aQuery;
    }

  public Query getQuery()
    {
    return mQuery;
    }
  
  }
