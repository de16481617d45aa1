package org.teldafen.dorvitor.xml.representation;

import org.jdom.Document;

/**
 * The JDOM aspect over a JDOM document.
 */
public class JDOMAspect implements IAspectJDOM {
   private Document mDocument;

   public JDOMAspect(Document aDocument) {
      mDocument = aDocument;
   }

   public Document getReadOnlyDocument() {
      return mDocument;
   }
}
