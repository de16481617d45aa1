package org.teldafen.dorvitor.layer1.nkf;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;

/**
 * What a component uses to answer its request and to issue others. URIs this:param:NAME (or
 * arg:NAME) stand for the request's argument NAME; relative URIs resolve against the CWU.
 */
public interface INKFBasicHelper {
   INKFRequestReadOnly getThisRequest();

   INKFKernelHelper getKernelHelper() throws NKFException;

   IURRepresentation source(String aURI) throws NKFException;

   IURRepresentation source(String aURI, Class aAspectClass) throws NKFException;

   void sink(String aURI, IURRepresentation aRepresentation) throws NKFException;

   boolean exists(String aURI) throws NKFException;

   boolean delete(String aURI) throws NKFException;

   INKFRequest createSubRequest();

   INKFRequest createSubRequest(String aURI);

   IURRepresentation issueSubRequest(INKFRequest aRequest) throws NKFException;

   INKFAsyncRequestHandle issueAsyncSubRequest(INKFRequest aRequest) throws NKFException;

   /** makes a response of aAspect the response of this request */
   INKFResponse createResponseFrom(IURAspect aAspect);

   /** makes a response holding the aspects of aRepresentation the response of this request */
   INKFResponse createResponseFrom(IURRepresentation aRepresentation);

   void setResponse(INKFResponse aResponse);

   String getCWU();

   void setCWU(String aCWU);
}
