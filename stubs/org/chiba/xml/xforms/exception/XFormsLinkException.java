package org.chiba.xml.xforms.exception;

/**
 * Stand-in for Chiba's XFormsLinkException, which no registry serves: a resource that could not be
 * loaded, its message the resource's URI. The event target and context info are not kept.
 */
public class XFormsLinkException extends XFormsException {
   public XFormsLinkException(String aMessage, Exception aCause, Object aTarget, Object aInfo) {
      super(aMessage, aCause);
   }
}
