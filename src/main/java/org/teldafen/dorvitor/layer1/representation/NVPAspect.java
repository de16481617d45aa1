/*
 * Keeps each name's values in a list, in insertion order, with names kept in order of first
 * appearance.
 */
package org.teldafen.dorvitor.layer1.representation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Name/value pairs in the order they were added; a name may repeat.
 */
public class NVPAspect implements IAspectNVP {
   /**
    * A LinkedHashMap keeps names in the order their first value arrived.
    */
   private Map mValues = new LinkedHashMap();

   public void addValue(String aName, String aValue) {
      if (!mValues.containsKey(aName)) {
         mValues.put(aName, new ArrayList());
      }
      ((List) mValues.get(aName)).add(aValue);
   }

   public Set getNames() {
      // Returns the live key set, not a copy.
      return mValues.keySet();
   }

   public String getValue(String aName) {
      List values = getValues(aName);
      // An unknown name yields an empty list here, so null is returned.
      return values.isEmpty() ? null : (String) values.get(0);
   }

   public List getValues(String aName) {
      List values = (List) mValues.get(aName);
      // A known name returns the stored list itself; an unknown name gets a fresh empty list, and
      // adding to that list stores nothing.
      return values != null ? values : new ArrayList();
   }
}
