package com.ten60.dorvitor.urrequest;

import com.ten60.dorvitor.urii.IURRepresentation;

/**
 * The representation a request produced (or its failure, as an exception representation).
 */
public class URResult {
   private URRequest mRequest;
   private IURRepresentation mResource;

   public URResult(URRequest aRequest, IURRepresentation aResource) {
      mRequest = aRequest;
      mResource = aResource;
   }

   public URRequest getRequest() {
      return mRequest;
   }

   public IURRepresentation getResource() {
      return mResource;
   }
}
