package org.chiba.xml.xforms;

/**
 * Stand-in for Chiba's ChibaBean (the XForms processor), which no registry serves; DorviTor only
 * carries it in a representation.
 */
public class ChibaBean {
}
