package org.chiba.xml.xforms.exception;

/**
 * Stand-in for Chiba's XFormsException, which no registry serves: a failure of XForms processing.
 */
public class XFormsException extends Exception {
   public XFormsException(Exception aCause) {
      super(aCause);
   }

   public XFormsException(String aMessage, Exception aCause) {
      super(aMessage, aCause);
   }
}
