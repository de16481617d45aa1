package com.ten60.dorvitor.urrequest;

/**
 * Receives the outcome of an asynchronous request.
 */
public interface IURRequestor {
   void receiveAsyncResult(URResult aResult);

   void receiveAsyncException(URResult aResult);
}
