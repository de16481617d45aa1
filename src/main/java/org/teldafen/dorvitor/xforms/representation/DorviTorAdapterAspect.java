package org.teldafen.dorvitor.xforms.representation;

import com.ten60.dorvitor.urii.IURAspect;

import org.teldafen.dorvitor.xforms.adapter.DorviTorAdapter2;

/**
 * Aspect carrying a DorviTorAdapter2. The adapter is set once at construction and never replaced.
 */
public class DorviTorAdapterAspect implements IURAspect {

   private DorviTorAdapter2 mAdapter;

   public DorviTorAdapterAspect(DorviTorAdapter2 aAdapter) {
      mAdapter = aAdapter;
   }

   public DorviTorAdapter2 getDorviTorAdapter(){
      return mAdapter;
   }

}
