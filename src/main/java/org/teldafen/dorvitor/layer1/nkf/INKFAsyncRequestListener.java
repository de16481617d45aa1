package org.teldafen.dorvitor.layer1.nkf;

import com.ten60.dorvitor.urii.IURRepresentation;

/**
 * <p/>
 * An INKFAsyncRequestListener can be attached to an INKFAsyncRequestHandle.
 * When the handle receives notification of a response an appropriate listener
 * callback from this interface will be made.
 * <p/>
 *
 * 
 * @see org.teldafen.dorvitor.layer1.nkf.INKFAsyncRequestHandle
 */
public interface INKFAsyncRequestListener {

   /**
    * Called back when the associated handle receives notification of a
    * representation.
    *
    * @param aRep      the received representation
    * @param aRequest  the NKFRequest used in the generation of the
    *                  anotated request that generated the handle
    * @param aHelper   a helper to use when communicating with the Kernel
    */
   void receiveRepresentation(IURRepresentation aRep, INKFRequest aRequest,
                              INKFConvenienceHelper aHelper) throws Exception;

   /**
    * Called back when the associated handle receives notification of an
    * exception.
    *
    * @param aException   the received exception
    * @param aRequest     the NKFRequest used in the generation of the
    *                     anotated request that generated the handle
    * @param aHelper      a helper to use when communicating with the Kernel
    */
   void receiveException(NKFException aException,
                         INKFRequest aRequest, INKFConvenienceHelper aHelper) throws Exception;
}
