/*
 * Exposes one DOMXDA through both an XPath view and a DOM view of the same underlying document;
 * create wraps it with metadata in a single-aspect representation.
 */
package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;

/**
 * The XML aspect over a DOMXDA.
 */
public class DOMXDAAspect implements IXAspect {
   private DOMXDA mXDA;

   public DOMXDAAspect(DOMXDA aXDA) {
      mXDA = aXDA;
   }

   public static IURRepresentation create(IURMeta aMeta, DOMXDA aXDA) {
      return new MonoRepresentationImpl(aMeta, new DOMXDAAspect(aXDA));
   }

   public IXDAReadOnly getXDA() {
      return mXDA;
   }

   public Document getReadOnlyDocument() {
      // The live document is returned, so callers must treat it as read-only.
      return mXDA.getDocument();
   }
}
