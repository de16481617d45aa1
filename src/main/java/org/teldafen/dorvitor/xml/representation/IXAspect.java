package org.teldafen.dorvitor.xml.representation;

/**
 * The XML aspect: a document readable both through XPath and as a read-only DOM.
 */
public interface IXAspect extends IAspectXDA, IAspectDOM {
}
