package com.ten60.dorvitor.urii;

/**
 * A resource representation: its meta and one or more aspects. An aspect may be an IURAspect or,
 * for the newer API, any plain Java object.
 */
public interface IURRepresentation {
   IURMeta getMeta();

   /** true when an aspect is an instance of aClass */
   boolean hasAspect(Class aClass);

   /** the first aspect that is an instance of aClass, or null */
   Object getAspect(Class aClass);
}
