package org.teldafen.dorvitor.xml.xda;

import java.io.IOException;
import java.io.Writer;

/**
 * Read access to an XML document through XPath 1.0, relative to a context node: the document for
 * a whole XDA, the current node for an iterator.
 */
public interface IXDAReadOnly {
   /** The text of the first node aXPath selects, trimmed when aTrim; throws when it selects nothing. */
   String getText(String aXPath, boolean aTrim) throws XPathLocationException;

   /** The XPath boolean() value of aXPath. */
   boolean isTrue(String aXPath) throws XPathLocationException;

   /** Iterates the nodes aXPath selects. */
   IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathLocationException;

   /** Evaluates any XPath 1.0 expression. */
   XPathResult eval(String aXPath) throws XPathLocationException;

   /** Writes the context node as XML text, without an XML declaration. */
   void serialize(Writer aWriter, boolean aIndent) throws IOException;
}
