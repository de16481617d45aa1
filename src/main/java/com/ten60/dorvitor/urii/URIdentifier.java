package com.ten60.dorvitor.urii;

import java.net.URI;

/**
 * Identifier of a resource. Equal when the text is equal.
 */
public class URIdentifier {
   private static long sUnique;
   private final String mURI;

   public URIdentifier(String aURI) {
      mURI = aURI;
   }

   /** a new identifier that no other call returns, e.g. literal:param12 */
   public static synchronized URIdentifier getUnique(String aPrefix) {
      return new URIdentifier(aPrefix + (++sUnique));
   }

   public URI toURI() {
      return URI.create(mURI);
   }

   public boolean equals(Object aOther) {
      return aOther instanceof URIdentifier && ((URIdentifier) aOther).mURI.equals(mURI);
   }

   public int hashCode() {
      return mURI.hashCode();
   }

   public String toString() {
      return mURI;
   }
}
