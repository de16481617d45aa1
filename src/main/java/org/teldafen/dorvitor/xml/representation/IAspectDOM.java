package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.IURAspect;

import org.w3c.dom.Document;

/**
 * An XML document as a DOM that must not be changed.
 */
public interface IAspectDOM extends IURAspect {
   Document getReadOnlyDocument();
}
