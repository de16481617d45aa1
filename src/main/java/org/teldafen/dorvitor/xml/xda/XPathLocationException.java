package org.teldafen.dorvitor.xml.xda;

import com.ten60.dorvitor.util.DorviTorException;

/**
 * An XPath that could not be evaluated or that selected nothing where a node was needed; the
 * location is the XPath.
 */
public class XPathLocationException extends DorviTorException {
   public XPathLocationException(String aXPath, String aMessage) {
      super("XPath location failed", aMessage, aXPath);
   }
}
