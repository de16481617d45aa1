/*
 * Holds one XmlObject given at construction and returns that same reference from
 * getImmutableXmlObject.
 */
package org.teldafen.dorvitor.xml.representation;

import org.apache.xmlbeans.XmlObject;

/**
 * The XMLBeans aspect over an XmlObject.
 */
public class XmlObjectAspect implements IAspectXmlObject {
   private XmlObject mXmlObject;

   public XmlObjectAspect(XmlObject aXmlObject) {
      mXmlObject = aXmlObject;
   }

   public XmlObject getImmutableXmlObject() {
      return mXmlObject;
   }
}
