/*
 * Holds the login DN and password that LdapBatch hands to the connection pool when taking a
 * connection.
 */
package org.teldafen.dorvitor.ldap.aspect;

public class LDAPUserAspect
   {
   String mUser;
   String mPassword;

   public LDAPUserAspect(String aUser, String aPassword)
      {
      mUser=aUser;
      mPassword=aPassword;
      }

   public String getUser()
      {
      return mUser;
      }

   public String getPassword()
      {
      return mPassword;
      }
   }
