package org.teldafen.dorvitor.xml.xda;

/**
 * The result of an XPath expression evaluated by {@link IXDAReadOnly#eval(String)}.
 */
public class XPathResult {
   private String mStringValue;

   public XPathResult(String aStringValue) {
      mStringValue = aStringValue;
   }

   /** The XPath string() value of the result. */
   public String getStringValue() {
      return mStringValue;
   }
}
