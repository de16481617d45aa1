package org.teldafen.dorvitor.layer1.meta;

/**
 * Meta of a representation that is never valid for reuse.
 */
public class AlwaysExpiredMeta extends DependencyMeta {
   public AlwaysExpiredMeta(String aMimeType, int aCost) {
      super(aMimeType, aCost);
      setExpired();
   }
}
