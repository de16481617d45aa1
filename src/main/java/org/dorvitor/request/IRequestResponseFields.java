package org.dorvitor.request;

import java.util.Set;

/**
 * Named header fields of a response.
 */
public interface IRequestResponseFields {
   Set getNames();

   Object getValue(String aName);
}
