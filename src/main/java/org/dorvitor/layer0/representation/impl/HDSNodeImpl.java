/*
 * Wraps a DOM node as an IHDSNode. getNodes evaluates an XPath expression against the wrapped
 * node, wraps each selected DOM node and returns them in a NodeListImpl. getFirstNode and
 * getFirstValue build on that list. getValue separates leaf text and attribute values from
 * structural elements, which have no value.
 */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * IHDSNode over a DOM node, and its node list.
 */
public class HDSNodeImpl implements IHDSNode {
   private Node mNode;

   public HDSNodeImpl(Node aNode) {
      mNode = aNode;
   }

   public Node getDOMNode() {
      return mNode;
   }

   public String getName() {
      return mNode.getNodeName();
   }

   public Object getValue() {
      // Attribute and text nodes answer their own value directly.
      if (mNode.getNodeType() == Node.ATTRIBUTE_NODE || mNode.getNodeType() == Node.TEXT_NODE) {
         return mNode.getNodeValue();
      }
      for (Node n = mNode.getFirstChild(); n != null; n = n.getNextSibling()) {
         // Any element child makes this a structural node whose value is null, even if it also
         // holds text.
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            return null;
         }
      }
      String text = mNode.getTextContent();
      // Empty text counts as no value: <a/> gives null, while <a>1</a> gives "1".
      return text == null || text.length() == 0 ? null : text;
   }

   public IHDSNode getFirstNode(String aXPath) {
      return getNodes(aXPath).getFirstNode();
   }

   public Object getFirstValue(String aXPath) {
      IHDSNode n = getFirstNode(aXPath);
      return n != null ? n.getValue() : null;
   }

   public IHDSNodeList getNodes(String aXPath) {
      try {
         // A relative path is evaluated from this node; an absolute one starts from the document
         // root. A new XPath object is created on every call.
         NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(aXPath, mNode, XPathConstants.NODESET);
         List nodes = new ArrayList(nl.getLength());
         for (int i = 0; i < nl.getLength(); i++) {
            nodes.add(new HDSNodeImpl(nl.item(i)));
         }
         return new NodeListImpl(nodes);
      }
      catch (XPathExpressionException e) {
         // A malformed expression surfaces as an unchecked IllegalArgumentException naming the
         // path.
         throw new IllegalArgumentException("Bad xpath [" + aXPath + "]", e);
      }
   }

   public String toString() {
      return getName() + "=" + getValue();
   }

   private static class NodeListImpl implements IHDSNodeList {
      private List<IHDSNode> mNodes;

      NodeListImpl(List<IHDSNode> aNodes) {
         mNodes = aNodes;
      }

      public int size() {
         return mNodes.size();
      }

      public IHDSNode getFirstNode() {
         return mNodes.isEmpty() ? null : mNodes.get(0);
      }

      public IHDSNodeList filter(Predicate<IHDSNode> aPredicate) {
         List<IHDSNode> result = new ArrayList<IHDSNode>();
         for (IHDSNode n : mNodes) {
            if (aPredicate.test(n)) {
               result.add(n);
            }
         }
         // Filtering builds a new list in the original order and leaves this list unchanged.
         return new NodeListImpl(result);
      }

      public Iterator<IHDSNode> iterator() {
         return mNodes.iterator();
      }
   }
}
