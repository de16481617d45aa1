package org.teldafen.dorvitor.layer1.representation;

import com.ten60.dorvitor.urii.IURAspect;

import java.util.List;
import java.util.Set;

/**
 * Name/value pairs; a name may have several values.
 */
public interface IAspectNVP extends IURAspect {
   /** the names in order of first appearance */
   Set getNames();

   /** the first value of aName, or null */
   String getValue(String aName);

   /** every value of aName, in order */
   List getValues(String aName);
}
