package org.teldafen.dorvitor.layer1.nkf;

import com.ten60.dorvitor.urii.IURRepresentation;

/**
 * Handle on a request issued asynchronously.
 */
public interface INKFAsyncRequestHandle {
   /** waits for the result; a failure is thrown */
   IURRepresentation join() throws NKFException, InterruptedException;

   /** waits at most aTimeout ms (0 for ever); null when no result came */
   IURRepresentation join(long aTimeout) throws NKFException, InterruptedException;

   /** aListener is called back with the result, at once if it is already there */
   void setListener(INKFAsyncRequestListener aListener);
}
