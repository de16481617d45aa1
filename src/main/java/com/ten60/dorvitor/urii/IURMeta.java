package com.ten60.dorvitor.urii;

/**
 * Metadata of a representation.
 */
public interface IURMeta {
   String getMimeType();

   boolean isExpired();

   boolean isIntermediate();
}
