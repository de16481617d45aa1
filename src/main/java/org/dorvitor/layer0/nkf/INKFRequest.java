package org.dorvitor.layer0.nkf;

/**
 * A request an endpoint builds and issues.
 */
public interface INKFRequest extends INKFRequestReadOnly {
   void setVerb(int aVerb);

   /** adds the argument aValue, resolved against the current working URI */
   void addArgument(String aName, String aValue);

   /** adds the argument aValue as it stands */
   void addArgumentAsAbsolute(String aName, String aValue);

   void addPrimaryArgumentFromResponse(INKFResponseReadOnly aResponse);

   void setRepresentationClass(Class aClass);
}
