package org.dorvitor.layer0.representation.impl;

import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;

/**
 * Predicates for filtering node lists.
 */
public class HDSPredicateFactory {
   /** accepts a node whose child (or @attribute) aChild has the value aValue */
   public static Predicate<IHDSNode> namedChildStringEquals(final String aChild, final String aValue) {
      return new Predicate<IHDSNode>() {
         public boolean test(IHDSNode aNode) {
            Object v = aNode.getFirstValue(aChild);
            return v != null && v.toString().equals(aValue);
         }
      };
   }
}
