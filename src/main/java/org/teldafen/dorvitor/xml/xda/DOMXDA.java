/*
 * Every XPath runs through evaluate, which takes this thread's XPath, resets it, and gives it a
 * DocumentNamespaceContext that looks prefixes up by scanning the document; failures come back as
 * XPathLocationException. The read methods evaluate relative to the root element, while the
 * changing methods, getNodeList and getNodesFor evaluate against the document node. copies imports
 * nodes from another DOMXDA or a NodeIterator into this document, and append and the insert
 * methods then place them. NodeIterator offers the same reads relative to each selected node.
 */
package org.teldafen.dorvitor.xml.xda;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XDA over a namespace aware DOM document, read and changed through XPath 1.0. Prefixes in
 * XPaths resolve to the first binding of that prefix declared in the document.
 */
public class DOMXDA implements IXDAReadOnly {
   /**
    * XPath objects are not thread-safe, so each thread keeps one and reuses it across calls and
    * instances.
    */
   private static final ThreadLocal<XPath> XPATH = ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

   private Document mDoc;

   public DOMXDA(Document aDoc) {
      mDoc = aDoc;
   }

   /** Wraps aDoc, or a deep copy of it when aClone. */
   public DOMXDA(Document aDoc, boolean aClone) {
      mDoc = aClone ? (Document) XMLUtils.getInstance().safeDeepClone(aDoc) : aDoc;
   }

   public Document getDocument() {
      return mDoc;
   }

   public Document toDOM() {
      return mDoc;
   }

   /** relative xpaths read from the document element, as the document's content */
   private Node context() {
      // Example: for <a><b/></a>, getText("b") reads the b under a; a document without a root
      // falls back to the document node.
      return mDoc.getDocumentElement() != null ? mDoc.getDocumentElement() : mDoc;
   }

   public String getText(String aXPath, boolean aTrim) throws XPathLocationException {
      return text(context(), aXPath, aTrim);
   }

   public boolean isTrue(String aXPath) throws XPathLocationException {
      // This uses XPath boolean conversion, so an empty node-set is false and a non-empty one is
      // true.
      return ((Boolean) evaluate(context(), aXPath, XPathConstants.BOOLEAN)).booleanValue();
   }

   public IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathLocationException {
      return new NodeIterator(select(context(), aXPath));
   }

   public XPathResult eval(String aXPath) throws XPathLocationException {
      // This uses string conversion; for a node-set the result is the string value of its first
      // node in document order, or empty when nothing is selected.
      return new XPathResult((String) evaluate(context(), aXPath, XPathConstants.STRING));
   }

   public void serialize(Writer aWriter, boolean aIndent) throws IOException {
      write(mDoc, aWriter, aIndent);
   }

   /**
    * Creates the elements of the slash path aPath below the first node aParentXPath selects, each
    * a new last child; a final "@name" step sets an attribute instead. aText null adds no text.
    */
   public void appendPath(String aParentXPath, String aPath, String aText) throws XPathLocationException {
      // Unlike the read methods, this evaluates against the document node, so both "/r" and "r"
      // reach a root r.
      Node node = first(mDoc, aParentXPath);
      // Empty steps from leading, trailing or doubled slashes are skipped; for example, path
      // "x/@id" with text "7" under "/r" creates <x id="7"/> inside r.
      for (String step : aPath.split("/")) {
         if (step.isEmpty()) {
            continue;
         }
         if (step.startsWith("@")) {
            String name = step.substring(1);
            ((Element) node).setAttributeNS(namespaceFor(node, name, aPath), name, aText == null ? "" : aText);
            return;
         }
         // An unprefixed step gets no namespace, even when it is placed below an element in a
         // default namespace.
         Element element = mDoc.createElementNS(namespaceFor(node, step, aPath), step);
         node.appendChild(element);
         node = element;
      }
      // Empty text adds no text node, the same as null.
      if (aText != null && aText.length() > 0) {
         node.appendChild(mDoc.createTextNode(aText));
      }
   }

   /** Appends copies of the nodes aSourceXPath selects in aSource to the first node aDestXPath selects. */
   public void append(IXDAReadOnly aSource, String aSourceXPath, String aDestXPath) throws XPathLocationException {
      Node dest = first(mDoc, aDestXPath);
      // copies is built in full before dest changes and throws if nothing is selected, so a failed
      // call leaves this document untouched.
      for (Node n : copies(aSource, aSourceXPath)) {
         dest.appendChild(n);
      }
   }

   /** Inserts copies of the nodes aSourceXPath selects in aSource before the first node aDestXPath selects. */
   public void insertBefore(DOMXDA aSource, String aSourceXPath, String aDestXPath) throws XPathLocationException {
      Node dest = first(mDoc, aDestXPath);
      for (Node n : copies(aSource, aSourceXPath)) {
         // Each copy goes before dest, so the copies keep their source order.
         dest.getParentNode().insertBefore(n, dest);
      }
   }

   /** Inserts copies of the nodes aSourceXPath selects in aSource after the first node aDestXPath selects. */
   public void insertAfter(DOMXDA aSource, String aSourceXPath, String aDestXPath) throws XPathLocationException {
      Node dest = first(mDoc, aDestXPath);
      // The next sibling is captured once, so inserting every copy before it keeps their order,
      // and a null next appends them at the end.
      Node next = dest.getNextSibling();
      for (Node n : copies(aSource, aSourceXPath)) {
         dest.getParentNode().insertBefore(n, next);
      }
   }

   /** Replaces the content of the first node aXPath selects with aText. */
   public void setText(String aXPath, String aText) throws XPathLocationException {
      // setTextContent replaces all children of an element with one text node; on an attribute it
      // sets the value.
      first(mDoc, aXPath).setTextContent(aText == null ? "" : aText);
   }

   /** Renames every element aXPath selects, keeping its namespace (and prefix). */
   public void rename(String aXPath, String aNewName) throws XPathLocationException {
      for (Node n : select(mDoc, aXPath)) {
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            String name = aNewName;
            // A prefixed element keeps its prefix unless the new name has one, so p:old renamed to
            // "new" becomes p:new in the same namespace.
            if (n.getPrefix() != null && name.indexOf(':') < 0) {
               name = n.getPrefix() + ":" + name;
            }
            mDoc.renameNode(n, n.getNamespaceURI(), name);
         }
      }
   }

   /** Removes every node aXPath selects; selecting nothing is not an error. */
   public void delete(String aXPath) throws XPathLocationException {
      // select copies the matches into a list first, so removals do not disturb the walk.
      for (Node n : select(mDoc, aXPath)) {
         // Attributes have no parent node, so they are removed through their owner element.
         if (n instanceof Attr) {
            Attr attr = (Attr) n;
            attr.getOwnerElement().removeAttributeNode(attr);
         } else if (n.getParentNode() != null) {
            n.getParentNode().removeChild(n);
         }
      }
   }

   /** The prefix bound to aNamespaceURI in the document, or null. */
   public String getPrefix(String aNamespaceURI) {
      if (aNamespaceURI == null) {
         return null;
      }
      Element root = mDoc.getDocumentElement();
      // The root's own prefix takes priority over any declaration the scan would find.
      if (root != null && aNamespaceURI.equals(root.getNamespaceURI()) && root.getPrefix() != null) {
         return root.getPrefix();
      }
      return findPrefix(mDoc, aNamespaceURI);
   }

   public NodeList getNodeList(String aXPath) throws XPathLocationException {
      return (NodeList) evaluate(mDoc, aXPath, XPathConstants.NODESET);
   }

   /** The one node of aList; throws unless it holds exactly one. */
   public Node getSingleNode(NodeList aList) throws XPathLocationException {
      int length = aList == null ? 0 : aList.getLength();
      if (length != 1) {
         throw new XPathLocationException(null, "expected exactly one node, found " + length);
      }
      return aList.item(0);
   }

   public List<Node> getNodesFor(String aXPath) throws XPathLocationException {
      return select(mDoc, aXPath);
   }

   /** A new document whose root is a deep copy of aNode, declaring every prefix it uses. */
   public Document getFragment(Node aNode) {
      Document result = XMLUtils.newDocument();
      // A document argument is replaced by its root element, so only the root is imported.
      Node node = aNode instanceof Document ? ((Document) aNode).getDocumentElement() : aNode;
      result.appendChild(result.importNode(node, true));
      result.normalizeDocument();
      return result;
   }

   private List<Node> copies(IXDAReadOnly aSource, String aXPath) throws XPathLocationException {
      // For a DOMXDA source the context is its document node, so source XPaths start above its
      // root.
      Node context = aSource instanceof NodeIterator ? ((NodeIterator) aSource).current() : ((DOMXDA) aSource).mDoc;
      List<Node> result = new ArrayList<>();
      for (Node n : select(context, aXPath)) {
         if (n instanceof Document) {
            // A selected document is replaced by its root element, and a document without a root
            // is skipped by the null check.
            n = ((Document) n).getDocumentElement();
         }
         if (n != null) {
            // The nodes are imported as deep copies owned by this document, which leaves the
            // source unchanged.
            result.add(mDoc.importNode(n, true));
         }
      }
      if (result.isEmpty()) {
         throw new XPathLocationException(aXPath, "selects nothing to copy");
      }
      return result;
   }

   private String namespaceFor(Node aNode, String aQName, String aPath) throws XPathLocationException {
      int colon = aQName.indexOf(':');
      if (colon < 0) {
         return null;
      }
      String prefix = aQName.substring(0, colon);
      // In-scope declarations on the node come first; otherwise any declaration of the prefix
      // anywhere in the document is used.
      String ns = aNode.lookupNamespaceURI(prefix);
      if (ns == null) {
         ns = new DocumentNamespaceContext(mDoc).getNamespaceURI(prefix);
      }
      if (ns == null) {
         throw new XPathLocationException(aPath, "prefix [" + prefix + "] is not bound in the document");
      }
      return ns;
   }

   private static Object evaluate(Node aContext, String aXPath, QName aType) throws XPathLocationException {
      XPath xpath = XPATH.get();
      // Clears whatever state the previous caller left on this thread's shared XPath.
      xpath.reset();
      // A context node other than a document resolves prefixes against its owner document.
      Document doc = aContext instanceof Document ? (Document) aContext : aContext.getOwnerDocument();
      xpath.setNamespaceContext(new DocumentNamespaceContext(doc));
      try {
         return xpath.evaluate(aXPath, aContext, aType);
      } catch (XPathExpressionException | RuntimeException e) {
         // When the exception has no message of its own but has a cause, the cause's message is
         // used.
         String message = e.getMessage() != null || e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
         XPathLocationException ex = new XPathLocationException(aXPath, message);
         ex.addCause(e);
         throw ex;
      }
   }

   private static List<Node> select(Node aContext, String aXPath) throws XPathLocationException {
      NodeList list = (NodeList) evaluate(aContext, aXPath, XPathConstants.NODESET);
      List<Node> result = new ArrayList<>(list.getLength());
      for (int i = 0; i < list.getLength(); i++) {
         result.add(list.item(i));
      }
      return result;
   }

   /**
    * Returns the first item of the node-set result; selecting nothing is an error rather than
    * null.
    */
   private static Node first(Node aContext, String aXPath) throws XPathLocationException {
      NodeList list = (NodeList) evaluate(aContext, aXPath, XPathConstants.NODESET);
      if (list.getLength() == 0) {
         throw new XPathLocationException(aXPath, "selects nothing");
      }
      return list.item(0);
   }

   private static String text(Node aContext, String aXPath, boolean aTrim) throws XPathLocationException {
      Node node = first(aContext, aXPath);
      // Selecting "/" yields the document, whose text is taken from its root; a document with no
      // root gives empty text.
      if (node instanceof Document) {
         node = ((Document) node).getDocumentElement();
      }
      String text = node == null ? null : node.getTextContent();
      if (text == null) {
         text = "";
      }
      return aTrim ? text.trim() : text;
   }

   private static void write(Node aNode, Writer aWriter, boolean aIndent) throws IOException {
      try {
         XMLUtils.serialize(aNode, aWriter, aIndent);
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         // Any other failure, such as a TransformerException, is rethrown as an IOException that
         // keeps it as the cause.
         throw new IOException(e.getMessage(), e);
      }
   }

   /** The first prefix declared for (or used with) aNamespaceURI on any element, or null. */
   private static String findPrefix(Document aDoc, String aNamespaceURI) {
      // Elements come in document order, so the outermost, earliest matching declaration wins.
      NodeList elements = aDoc.getElementsByTagName("*");
      for (int i = 0; i < elements.getLength(); i++) {
         Node e = elements.item(i);
         NamedNodeMap attributes = e.getAttributes();
         for (int j = 0; j < attributes.getLength(); j++) {
            Node a = attributes.item(j);
            // Only prefixed declarations match, so a default xmlns declaration is never returned
            // here.
            if (a.getNodeName().startsWith("xmlns:") && aNamespaceURI.equals(a.getNodeValue())) {
               // The 6 skips the "xmlns:" part, leaving only the prefix.
               return a.getNodeName().substring(6);
            }
         }
         if (e.getPrefix() != null && aNamespaceURI.equals(e.getNamespaceURI())) {
            return e.getPrefix();
         }
      }
      return null;
   }

   /** The first namespace declared for (or used with) aPrefix on any element, or null. */
   private static String findNamespace(Document aDoc, String aPrefix) {
      NodeList elements = aDoc.getElementsByTagName("*");
      String declaration = "xmlns:" + aPrefix;
      for (int i = 0; i < elements.getLength(); i++) {
         Node e = elements.item(i);
         NamedNodeMap attributes = e.getAttributes();
         for (int j = 0; j < attributes.getLength(); j++) {
            Node a = attributes.item(j);
            if (declaration.equals(a.getNodeName())) {
               return a.getNodeValue();
            }
         }
         if (aPrefix.equals(e.getPrefix()) && e.getNamespaceURI() != null) {
            return e.getNamespaceURI();
         }
      }
      return null;
   }

   /** Resolves XPath prefixes from the declarations in a document. */
   private static class DocumentNamespaceContext implements NamespaceContext {
      private Document mDoc;

      DocumentNamespaceContext(Document aDoc) {
         mDoc = aDoc;
      }

      public String getNamespaceURI(String aPrefix) {
         // A null prefix is rejected with IllegalArgumentException, as the NamespaceContext
         // contract requires.
         if (aPrefix == null) {
            throw new IllegalArgumentException("null prefix");
         }
         if (aPrefix.isEmpty()) {
            // The empty prefix maps to no namespace.
            return XMLConstants.NULL_NS_URI;
         }
         if (aPrefix.equals(XMLConstants.XML_NS_PREFIX)) {
            return XMLConstants.XML_NS_URI;
         }
         if (aPrefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
         }
         return mDoc == null ? null : findNamespace(mDoc, aPrefix);
      }

      public String getPrefix(String aNamespaceURI) {
         return mDoc == null || aNamespaceURI == null ? null : findPrefix(mDoc, aNamespaceURI);
      }

      public Iterator<String> getPrefixes(String aNamespaceURI) {
         String prefix = getPrefix(aNamespaceURI);
         // At most one prefix is ever reported for a namespace.
         return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
      }
   }

   /** Iterates selected nodes; before the first next() the current node is the first match. */
   private static class NodeIterator implements IXDAReadOnlyIterator {
      private List<Node> mNodes;
      /**
       * -1 means next has not been called yet, so hasNext then asks whether any node exists at
       * all.
       */
      private int mIndex = -1;

      NodeIterator(List<Node> aNodes) {
         mNodes = aNodes;
      }

      Node current() throws XPathLocationException {
         int index = Math.max(mIndex, 0);
         // An empty selection has no current node, even before next is called.
         if (index >= mNodes.size()) {
            throw new XPathLocationException(null, "the iterator has no current node");
         }
         return mNodes.get(index);
      }

      public boolean hasNext() {
         return mIndex + 1 < mNodes.size();
      }

      public void next() {
         if (!hasNext()) {
            throw new NoSuchElementException();
         }
         mIndex++;
      }

      public String getText(String aXPath, boolean aTrim) throws XPathLocationException {
         return text(current(), aXPath, aTrim);
      }

      public boolean isTrue(String aXPath) throws XPathLocationException {
         return ((Boolean) evaluate(current(), aXPath, XPathConstants.BOOLEAN)).booleanValue();
      }

      public IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathLocationException {
         return new NodeIterator(select(current(), aXPath));
      }

      public XPathResult eval(String aXPath) throws XPathLocationException {
         return new XPathResult((String) evaluate(current(), aXPath, XPathConstants.STRING));
      }

      public void serialize(Writer aWriter, boolean aIndent) throws IOException {
         try {
            write(current(), aWriter, aIndent);
         } catch (XPathLocationException e) {
            // An iterator with no current node surfaces as an IOException.
            throw new IOException(e.toString(), e);
         }
      }

      public String toString() {
         StringWriter sw = new StringWriter();
         try {
            serialize(sw, false);
         } catch (IOException e) {
            // A node that cannot be serialized prints as an empty string.
            return "";
         }
         return sw.toString();
      }
   }
}
