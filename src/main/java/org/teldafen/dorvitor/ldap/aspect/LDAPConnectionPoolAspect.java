package org.teldafen.dorvitor.ldap.aspect;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.connectionpool.PoolManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Connection pool settings for one directory server. Aspects with equal settings share one jldap
 * pool, opened on first use, so that connections outlive the request that made the aspect.
 */
public class LDAPConnectionPoolAspect
   {
   private static final Map<String, PoolManager> sPools = new HashMap<String, PoolManager>();

   String mHost;
   int mPort;
   int mPoolSize;
   int mSharedSize;
   boolean mSSL;

   public LDAPConnectionPoolAspect(String aHost, int aPort, int aPoolSize, int aSharedSize, boolean aSSL)
      {
      mHost=aHost;
      mPort=aPort;
      mPoolSize=aPoolSize;
      mSharedSize=aSharedSize;
      mSSL=aSSL;
      }

   /** a pooled connection bound as aUser; waits while every connection is in use */
   public LDAPConnection getConnection(LDAPUserAspect aUser) throws LDAPException, InterruptedException
      {
      String password = aUser.getPassword();
      return getPoolManager().getBoundConnection(aUser.getUser(), password==null ? null : password.getBytes(StandardCharsets.UTF_8));
      }

   /** hands aConnection back to the pool */
   public void releaseConnection(LDAPConnection aConnection) throws LDAPException
      {
      getPoolManager().makeConnectionAvailable(aConnection);
      }

   private PoolManager getPoolManager() throws LDAPException
      {
      String key = mHost+":"+mPort+"/"+mPoolSize+"/"+mSharedSize+"/"+mSSL;
      synchronized (sPools)
         {
         PoolManager pool = sPools.get(key);
         if (pool==null)
            {
            pool = new PoolManager(mHost, mPort, mPoolSize, mSharedSize, mSSL ? new LDAPJSSESecureSocketFactory() : null);
            sPools.put(key, pool);
            }
         return pool;
         }
      }
   }
