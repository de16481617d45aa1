package org.teldafen.dorvitor.layer1.util;

import com.ten60.dorvitor.urii.URIdentifier;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and reads active URIs of the form active:TYPE+name@value+name@value. Values are escaped
 * so that '%', '+', '@' and '#' inside them survive.
 */
public class CompoundURIdentifier {
   private String mBase;
   private List mNames = new ArrayList();
   private List mValues = new ArrayList();

   public CompoundURIdentifier(String aScheme, String aType) {
      mBase = aScheme + ":" + aType;
   }

   /**
    * Reads aURI; the arguments it already holds can be read and more added. A '+' not followed by
    * name@ stays part of what it follows.
    */
   public CompoundURIdentifier(URIdentifier aURI) {
      String[] parts = aURI.toString().split("\\+");
      mBase = parts[0];
      for (int i = 1; i < parts.length; i++) {
         int at = parts[i].indexOf('@');
         if (at < 0 && mValues.isEmpty()) {
            mBase = mBase + "+" + parts[i];
         }
         else if (at < 0) {
            mValues.set(mValues.size() - 1, mValues.get(mValues.size() - 1) + "+" + unescape(parts[i]));
         }
         else {
            mNames.add(parts[i].substring(0, at));
            mValues.add(unescape(parts[i].substring(at + 1)));
         }
      }
   }

   public void addArg(String aName, String aValue) {
      mNames.add(aName);
      mValues.add(aValue);
   }

   /** the first value of the named argument, or null */
   public String getArg(String aName) {
      int i = mNames.indexOf(aName);
      return i < 0 ? null : (String) mValues.get(i);
   }

   /** every value of the named argument, in order */
   public List getArgs(String aName) {
      List result = new ArrayList();
      for (int i = 0; i < mNames.size(); i++) {
         if (mNames.get(i).equals(aName)) {
            result.add(mValues.get(i));
         }
      }
      return result;
   }

   /** TYPE of active:TYPE, or null for another scheme */
   public String getActiveType() {
      return mBase.startsWith("active:") ? mBase.substring(7) : null;
   }

   public URIdentifier toURI() {
      return new URIdentifier(toString());
   }

   public URI toJavaURI() {
      return URI.create(toString());
   }

   public String toString() {
      StringBuilder sb = new StringBuilder(mBase);
      for (int i = 0; i < mNames.size(); i++) {
         sb.append('+').append(mNames.get(i)).append('@').append(escape((String) mValues.get(i)));
      }
      return sb.toString();
   }

   private static String escape(String aValue) {
      return aValue.replace("%", "%25").replace("+", "%2B").replace("@", "%40").replace("#", "%23");
   }

   private static String unescape(String aValue) {
      return aValue.replace("%23", "#").replace("%40", "@").replace("%2B", "+").replace("%25", "%");
   }
}
