package org.teldafen.dorvitor.layer1.nkf;

/**
 * The response a component is building; its settings are recorded on the response's meta.
 */
public interface INKFResponse {
   void setMimeType(String aMimeType);

   void setCreationCost(int aCost);

   void setCacheable();

   void setExpired();

   void addAspect(Object aAspect);
}
