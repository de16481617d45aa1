package org.dorvitor.layer0.representation;

/**
 * A node of a hierarchical data structure: a thin view over a DOM node, queried with XPath.
 */
public interface IHDSNode {
   String getName();

   /** the text of a leaf element or the value of an attribute; null when it holds none */
   Object getValue();

   /** the first node the xpath selects, or null */
   IHDSNode getFirstNode(String aXPath);

   /** the value of the first node the xpath selects, or null */
   Object getFirstValue(String aXPath);

   IHDSNodeList getNodes(String aXPath);
}
