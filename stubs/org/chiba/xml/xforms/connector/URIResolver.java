package org.chiba.xml.xforms.connector;

import org.chiba.xml.xforms.exception.XFormsLinkException;

/**
 * Stand-in for Chiba's URIResolver, which no registry serves: loads the resource of its URI.
 */
public interface URIResolver {
   Object resolve() throws XFormsLinkException;
}
