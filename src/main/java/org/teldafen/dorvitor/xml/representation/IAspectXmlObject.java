package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.IURAspect;

import org.apache.xmlbeans.XmlObject;

/**
 * An XML document as an XMLBeans object that must not be changed.
 */
public interface IAspectXmlObject extends IURAspect {
   XmlObject getImmutableXmlObject();
}
