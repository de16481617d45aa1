package org.dorvitor.layer0.nkf;

import org.teldafen.dorvitor.layer1.nkf.INKFKernelHelper;

/**
 * What an endpoint of the newer API uses to answer its request and issue others. Representations
 * are plain Java objects.
 */
public interface INKFRequestContext {
   INKFRequestReadOnly getThisRequest();

   Object source(String aURI) throws NKFException;

   Object source(String aURI, Class aClass) throws NKFException;

   /** the primary representation of this request as aClass */
   Object sourcePrimary(Class aClass) throws NKFException;

   INKFResponseReadOnly sourceForResponse(String aURI) throws NKFException;

   INKFRequest createRequest(String aURI) throws NKFException;

   Object issueRequest(INKFRequest aRequest) throws NKFException;

   INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;

   /** makes aRepresentation (or a copy of a response) this request's response */
   INKFResponse createResponseFrom(Object aRepresentation);

   void setCWU(String aCWU);

   /**
    * An exception whose message is the module's message aMessageId (messages.properties beside its
    * module.xml) formatted with aArgs.
    */
   NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause,
                                         Object[] aArgs);

   INKFKernelHelper getKernelContext();
}
