package org.dorvitor.layer0.representation;

import java.util.function.Predicate;

/**
 * Nodes selected from a hierarchical data structure, in document order.
 */
public interface IHDSNodeList extends Iterable<IHDSNode> {
   int size();

   /** the first node, or null when empty */
   IHDSNode getFirstNode();

   /** the nodes that aPredicate accepts */
   IHDSNodeList filter(Predicate<IHDSNode> aPredicate);
}
