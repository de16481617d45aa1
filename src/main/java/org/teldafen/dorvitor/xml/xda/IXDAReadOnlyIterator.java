package org.teldafen.dorvitor.xml.xda;

/**
 * Iterates the nodes an XPath selected; the current node is the context for relative XPaths.
 * Before the first next() the current node is already the first match, and the first next()
 * moves onto that same match.
 */
public interface IXDAReadOnlyIterator extends IXDAReadOnly {
   boolean hasNext();

   void next();
}
