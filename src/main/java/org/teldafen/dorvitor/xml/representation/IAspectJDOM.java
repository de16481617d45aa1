package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.IURAspect;

import org.jdom.Document;

/**
 * An XML document as a JDOM tree that must not be changed.
 */
public interface IAspectJDOM extends IURAspect {
   Document getReadOnlyDocument();
}
