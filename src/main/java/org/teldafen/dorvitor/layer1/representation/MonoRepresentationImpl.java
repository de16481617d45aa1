/*
 * A MultiRepresentationImpl sized for one aspect and given that aspect at construction.
 */
package org.teldafen.dorvitor.layer1.representation;

import com.ten60.dorvitor.urii.IURMeta;

/**
 * A representation with one aspect.
 */
public class MonoRepresentationImpl extends MultiRepresentationImpl {
   public MonoRepresentationImpl(IURMeta aMeta, Object aAspect) {
      super(aMeta, 1);
      addAspect(aAspect);
   }
}
