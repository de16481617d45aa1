package com.ten60.dorvitor.urii.aspect;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;

/**
 * The answer of a request that has nothing to return.
 */
public class VoidAspect implements IURAspect {
   public static IURRepresentation create() {
      return new MonoRepresentationImpl(new AlwaysExpiredMeta("application/void", 0), new VoidAspect());
   }
}
