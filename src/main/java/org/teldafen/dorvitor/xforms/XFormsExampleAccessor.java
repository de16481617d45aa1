/*
 * Demonstrates the XForms connector path within a source request. The instance document named by
 * the request is resolved with the request helper passed through a context map. It is then marked,
 * submitted to the target with the submission driver, and the driver's forward URI and payload are
 * wrapped into a new XML response.
 */
package org.teldafen.dorvitor.xforms;

import com.ten60.dorvitor.urrequest.URRequest;

import java.util.HashMap;
import java.util.Map;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.xforms.connector.NKDummySubmissionDriver;
import org.teldafen.dorvitor.xforms.connector.NKURIResolver;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Example: loads the form instance named by the "instance" argument with NKURIResolver, marks its
 * copy submitted="true" and submits it to the "target" argument with NKDummySubmissionDriver,
 * answering &lt;submission uri="target"&gt;instance&lt;/submission&gt;.
 */
public class XFormsExampleAccessor extends NKFAccessorImpl {

   public XFormsExampleAccessor() {
      super(4, false, URRequest.RQT_SOURCE);
   }

   public void processRequest(INKFConvenienceHelper aHelper) throws Exception {
      Map context = new HashMap();
      // The helper reaches the resolver only through this map under this key.
      context.put("org.teldafen.dorvitor.nkf.helper", aHelper);
      NKURIResolver resolver = new NKURIResolver();
      resolver.setContext(context);
      resolver.setURI(aHelper.getThisRequest().getArgument("instance"));
      Document instance = (Document) resolver.resolve();
      // The change is made on the resolved document itself before submission, so the payload
      // reflects it.
      instance.getDocumentElement().setAttribute("submitted", "true");

      NKDummySubmissionDriver driver = new NKDummySubmissionDriver();
      driver.setURI(aHelper.getThisRequest().getArgument("target"));
      // The driver's answer is a map read below by its forward-URI and forward-payload keys.
      Map response = driver.submit(null, instance);

      Document doc = XMLUtils.newDocument();
      Element root = doc.createElement("submission");
      root.setAttribute("uri", (String) response.get(NKDummySubmissionDriver.NK_FORWARD_URI));
      DOMXDA payload = (DOMXDA) response.get(NKDummySubmissionDriver.NK_FORWARD_PAYLOAD);
      // A node from another document cannot be appended directly, so importNode deep-copies the
      // payload root into this document first.
      root.appendChild(doc.importNode(payload.getDocument().getDocumentElement(), true));
      doc.appendChild(root);
      // The response is XML built fresh per request, wrapped as a DOM-backed XDA aspect with a
      // text/xml mime type.
      aHelper.createResponseFrom(new DOMXDAAspect(new DOMXDA(doc, false))).setMimeType("text/xml");
   }
}
