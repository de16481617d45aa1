package org.dorvitor.layer0.representation.impl;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.layer0.representation.IHDSNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a hierarchical data structure: pushNode adds a node and moves into it, addNode adds a
 * leaf.
 */
public class HDSBuilder {
   private Document mDocument;
   private Node mCurrent;

   public HDSBuilder() {
      try {
         mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      }
      catch (Exception e) {
         throw new IllegalStateException(e);
      }
      mCurrent = mDocument;
   }

   public void pushNode(String aName) {
      mCurrent = mCurrent.appendChild(mDocument.createElement(aName));
   }

   public void addNode(String aName, Object aValue) {
      Element e = mDocument.createElement(aName);
      if (aValue != null) {
         e.setTextContent(aValue.toString());
      }
      mCurrent.appendChild(e);
   }

   /** the root of the structure; absolute paths start from it */
   public IHDSNode getRoot() {
      return new HDSNodeImpl(mDocument);
   }
}
