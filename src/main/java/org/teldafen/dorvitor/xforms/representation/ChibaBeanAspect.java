/*
 * The private constructor leaves create as the only way to build one; create puts a new aspect for
 * the given bean, together with the given meta, into a MonoRepresentationImpl. The bean is held by
 * reference and never replaced.
 */
package org.teldafen.dorvitor.xforms.representation;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;

import org.chiba.xml.xforms.ChibaBean;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;

/**
 * Aspect holding a ChibaBean so it can be carried inside a DorviTor representation.
 */
public final class ChibaBeanAspect implements IAspectChibaBean {

   private ChibaBean mBean;

   private ChibaBeanAspect(ChibaBean aBean) {
      mBean = aBean;
   }

   public ChibaBean getChibaBean() {
      return mBean;
   }

   public static IURRepresentation create(IURMeta aMeta, ChibaBean aBean) {
      return new MonoRepresentationImpl(aMeta, new ChibaBeanAspect(aBean));
   }

}
