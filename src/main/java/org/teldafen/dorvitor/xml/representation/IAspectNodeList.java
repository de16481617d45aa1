package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.IURAspect;

import java.util.List;

/**
 * A list of DOM nodes, such as a fragment of a document.
 */
public interface IAspectNodeList extends IURAspect {
   List getNodes();
}
