// Stands for Jena's RDQL Query (com.hp.hpl.jena.rdql.Query), which no served Jena holds: the parse
// is handed to ARQ's RDQL syntax.
package com.hp.hpl.jena.rdql;

import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;

/**
 * An RDQL query, parsed on construction; a malformed query throws ARQ's QueryException.
 */
public class Query {
   private com.hp.hpl.jena.query.Query mQuery;

   public Query(String aQueryString) {
      mQuery = QueryFactory.create(aQueryString, Syntax.syntaxRDQL);
   }
}
