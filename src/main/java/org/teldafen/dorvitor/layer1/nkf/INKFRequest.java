package org.teldafen.dorvitor.layer1.nkf;

import com.ten60.dorvitor.urii.IURRepresentation;

/**
 * A request a component builds and issues.
 */
public interface INKFRequest extends INKFRequestReadOnly {
   void setURI(String aURI);

   void setRequestType(int aType);

   void setAspectClass(Class aClass);

   /** adds the argument aName with the URI aValue */
   void addArgument(String aName, String aValue);

   /** adds the argument aName passing aValue by value */
   void addArgument(String aName, IURRepresentation aValue);
}
