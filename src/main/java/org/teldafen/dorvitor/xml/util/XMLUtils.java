/*
 * Parsing and newDocument each get a fresh DocumentBuilder from one shared, namespace aware
 * factory. getPathFor builds an XPath by recursing up through the parents and counting siblings at
 * each level. serialize runs an identity JAXP transform; when indenting, it first strips
 * whitespace-only text from a clone through stripIndentation.
 */
package org.teldafen.dorvitor.xml.util;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Namespace aware DOM helpers: parsing, new documents, escaping, element navigation, XPath of a
 * node, deep cloning and serialization.
 */
public class XMLUtils {
   private static final XMLUtils INSTANCE = new XMLUtils();
   private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

   static {
      FACTORY.setNamespaceAware(true);
      FACTORY.setValidating(false);
   }

   public static XMLUtils getInstance() {
      return INSTANCE;
   }

   private static DocumentBuilder newBuilder() throws ParserConfigurationException {
      // Builder creation from the shared factory is not guaranteed thread-safe, so it is
      // serialized here; each caller then uses its own builder.
      synchronized (FACTORY) {
         return FACTORY.newDocumentBuilder();
      }
   }

   public Document parse(Reader aReader) throws Exception {
      return newBuilder().parse(new InputSource(aReader));
   }

   public Document parse(InputStream aStream) throws Exception {
      return newBuilder().parse(aStream);
   }

   /** A new empty namespace aware document. */
   public static Document newDocument() {
      try {
         return newBuilder().newDocument();
      } catch (ParserConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Escapes &amp; &lt; &gt; &quot; and &apos; for XML text and attribute values. */
   public static String escape(String aText) {
      if (aText == null) {
         return null;
      }
      // The 16 extra chars are only initial slack for a few entities; the builder grows as needed.
      StringBuilder sb = new StringBuilder(aText.length() + 16);
      for (int i = 0; i < aText.length(); i++) {
         char c = aText.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   public static Element getFirstChildElement(Element aElement) {
      Node n = aElement.getFirstChild();
      while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
         n = n.getNextSibling();
      }
      return (Element) n;
   }

   public static Element getNextSiblingElement(Element aElement) {
      Node n = aElement.getNextSibling();
      while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
         n = n.getNextSibling();
      }
      return (Element) n;
   }

   /** An absolute XPath to aNode, e.g. /a/b[2]/c; "/" for the document. */
   public String getPathFor(Node aNode) {
      // A null node also yields "/", which ends the recursion when an element's parent is null, so
      // a detached b gives "/b".
      if (aNode == null || aNode.getNodeType() == Node.DOCUMENT_NODE) {
         return "/";
      }
      if (aNode.getNodeType() == Node.ATTRIBUTE_NODE) {
         return join(getPathFor(((Attr) aNode).getOwnerElement()), "@" + aNode.getNodeName());
      }
      Node parent = aNode.getParentNode();
      String step;
      if (aNode.getNodeType() == Node.ELEMENT_NODE) {
         String name = aNode.getNodeName();
         int before = 0;
         boolean after = false;
         for (Node n = aNode.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            // Names are compared including any prefix, and only elements count, so text between
            // siblings does not shift the index.
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
               before++;
            }
         }
         // The loop stops at the first later element with the same name; the existence of one is
         // enough to require an index.
         for (Node n = aNode.getNextSibling(); n != null && !after; n = n.getNextSibling()) {
            after = n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName());
         }
         // Example: in <a><b/><c/><b/></a> the second b has before=1 and gets b[2], the first b
         // has after=true and gets b[1], and c has neither and stays plain c.
         step = before > 0 || after ? name + "[" + (before + 1) + "]" : name;
      } else {
         // Other nodes are indexed 1-based among all preceding siblings of any type, so a text
         // node that is the third child gives node()[3].
         int index = 1;
         for (Node n = aNode.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            index++;
         }
         step = "node()[" + index + "]";
      }
      return join(getPathFor(parent), step);
   }

   private static String join(String aParentPath, String aStep) {
      // This avoids a double slash under the root: join("/", "a") is "/a" and join("/a", "b") is
      // "/a/b".
      return aParentPath.endsWith("/") ? aParentPath + aStep : aParentPath + "/" + aStep;
   }

   /** A deep clone; a document is cloned into a new document holding a copy of its root. */
   public Node safeDeepClone(Node aNode) {
      if (aNode instanceof Document) {
         Document result = newDocument();
         Element root = ((Document) aNode).getDocumentElement();
         if (root != null) {
            // Only the root element is copied, so comments, processing instructions or a doctype
            // at document level are dropped; a document without a root yields an empty document.
            result.appendChild(result.importNode(root, true));
         }
         return result;
      }
      return aNode.cloneNode(true);
   }

   /**
    * Writes a document or element as XML text without an XML declaration. When indenting, a copy
    * without the old whitespace between elements is written, so indentation does not pile up.
    */
   public static void serialize(Node aNode, Writer aWriter, boolean aIndent) throws Exception {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      if (aIndent) {
         // Stripping works on a copy, so the caller's node is never changed.
         aNode = aNode.cloneNode(true);
         stripIndentation(aNode);
         t.setOutputProperty(OutputKeys.INDENT, "yes");
         // This vendor output key is honoured by Apache-derived transformers, such as the JDK's,
         // and sets two spaces per level.
         t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      }
      t.transform(new DOMSource(aNode), new StreamResult(aWriter));
      aWriter.flush();
   }

   /** Removes whitespace-only text from elements whose content is only elements and whitespace. */
   private static void stripIndentation(Node aNode) {
      boolean elements = false;
      boolean text = false;
      for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
         elements |= n.getNodeType() == Node.ELEMENT_NODE;
         text |= (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
               && !n.getNodeValue().trim().isEmpty();
      }
      // Example: <a> <b/> </a> has an element and only blank text, so its two blank text nodes are
      // removed; <a>x <b/></a> is mixed content and is left alone.
      boolean elementContent = elements && !text;
      Node n = aNode.getFirstChild();
      while (n != null) {
         // The next sibling is taken before any removal, because a removed node no longer has a
         // next sibling.
         Node next = n.getNextSibling();
         // Only plain text nodes are removed, so blank CDATA stays, and only under elements, never
         // directly under the document.
         if (n.getNodeType() == Node.TEXT_NODE && elementContent && aNode.getNodeType() == Node.ELEMENT_NODE) {
            aNode.removeChild(n);
         } else {
            stripIndentation(n);
         }
         n = next;
      }
   }
}
