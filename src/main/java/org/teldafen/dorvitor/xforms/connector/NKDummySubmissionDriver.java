/*
 * Handles an XForms submission without sending anything: submit returns a two-entry map that pairs
 * the URI given to setURI with the submitted instance, wrapped as a DOMXDA, for the caller to
 * forward.
 */
package org.teldafen.dorvitor.xforms.connector;

import java.util.HashMap;
import java.util.Map;

import org.chiba.xml.xforms.Submission;
import org.chiba.xml.xforms.connector.SubmissionHandler;
import org.chiba.xml.xforms.exception.XFormsException;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NKDummySubmissionDriver implements SubmissionHandler {
   public static final String NK_FORWARD_PAYLOAD = "NK_FORWARD_PAYLOAD";
   public static final String NK_FORWARD_URI = "NK_FORWARD_URI";
   Map mContext = null;

   String mURI;
   public void setURI(String aURI) { mURI = aURI; }

   /**
    * The instance must be a Document, since any other node fails the cast; every exception is
    * printed and rethrown as an XFormsException.
    */
   public Map submit(Submission submission, Node instance) throws XFormsException {
      try {
         Map response = new HashMap(2);
         // This is null unless setURI was called before submit.
         response.put(NK_FORWARD_URI, mURI);

         // wrap the submitted instance so it can be forwarded as the payload
         DOMXDA doc = new DOMXDA((Document)instance, false);
         response.put(NK_FORWARD_PAYLOAD, doc);

         return response;
      } catch (Exception e) {
         e.printStackTrace();
         throw new XFormsException(e);
      }

   }

   public String getURI() { return null; }
   public void setContext(Map aContext) { mContext = aContext; }
   public Map getContext() { return mContext; }
}
