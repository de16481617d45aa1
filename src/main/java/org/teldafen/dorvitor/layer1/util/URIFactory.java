/*
 * Pulls the path out of an xpointer(PATH) fragment, or throws DorviTorException if the fragment is
 * null or has the wrong shape.
 */
package org.teldafen.dorvitor.layer1.util;

import com.ten60.dorvitor.util.DorviTorException;

/**
 * URI helpers.
 */
public class URIFactory {
   /** the path of an xpointer(PATH) fragment */
   public static String getXPointerPath(String aFragment) throws DorviTorException {
      if (aFragment == null || !aFragment.startsWith("xpointer(") || !aFragment.endsWith(")")) {
         throw new DorviTorException("Malformed XPointer Fragment", "expected xpointer(path) but found " + aFragment, null);
      }
      // "xpointer(" is nine characters, so "xpointer(/a/b)" gives "/a/b".
      return aFragment.substring(9, aFragment.length() - 1);
   }
}
