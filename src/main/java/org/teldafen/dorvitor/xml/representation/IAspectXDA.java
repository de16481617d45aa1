package org.teldafen.dorvitor.xml.representation;

import com.ten60.dorvitor.urii.IURAspect;

import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;

/**
 * An XML document read through XPath.
 */
public interface IAspectXDA extends IURAspect {
   IXDAReadOnly getXDA();
}
