/*
 * Turns an HDS configuration tree rooted at LDAPConnectionConfig into an LDAPConnectionPoolAspect,
 * the form LdapBatch requests for its pool.
 */
package org.teldafen.dorvitor.ldap.transreptor;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.teldafen.dorvitor.ldap.aspect.LDAPConnectionPoolAspect;

public class LDAPConnectionPoolTransreptor extends StandardTransreptorImpl
   {
   public LDAPConnectionPoolTransreptor()
      {
      declareToRepresentation(LDAPConnectionPoolAspect.class);
      declareThreadSafe();
      }

   public void onTransrept(INKFRequestContext context) throws Exception
      {
      IHDSNode hds = (IHDSNode)context.sourcePrimary(IHDSNode.class);

      String host = (String)hds.getFirstValue("/LDAPConnectionConfig/host");
      // Port and both sizes are parsed as decimal ints, so a non-numeric value makes parseInt
      // throw and the transrept fails.
      int port = Integer.parseInt((String)hds.getFirstValue("/LDAPConnectionConfig/port"));
      int poolsize = Integer.parseInt((String)hds.getFirstValue("/LDAPConnectionConfig/connectionPoolSize"));
      int sharesize = Integer.parseInt((String)hds.getFirstValue("/LDAPConnectionConfig/sharedConnectionSize"));
      // SSL is enabled by the mere presence of an ssl element; its value is never read, so an ssl
      // element holding false still enables it.
      boolean ssl = hds.getFirstNode("/LDAPConnectionConfig/ssl") != null;

      LDAPConnectionPoolAspect cpa = new LDAPConnectionPoolAspect(host, port, poolsize, sharesize, ssl);

      context.createResponseFrom(cpa);
      }
   }
