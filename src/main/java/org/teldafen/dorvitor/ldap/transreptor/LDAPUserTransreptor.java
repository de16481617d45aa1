/*
 * Turns an HDS tree rooted at LDAPUserConfig into an LDAPUserAspect, the form LdapBatch sources
 * from its user argument.
 */
package org.teldafen.dorvitor.ldap.transreptor;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.teldafen.dorvitor.ldap.aspect.LDAPUserAspect;

public class LDAPUserTransreptor extends StandardTransreptorImpl
   {
   public LDAPUserTransreptor()
      {
      declareToRepresentation(LDAPUserAspect.class);
      declareThreadSafe();
      }

   public void onTransrept(INKFRequestContext context) throws Exception
      {
      IHDSNode hds = (IHDSNode)context.sourcePrimary(IHDSNode.class);

      String userDN = (String)hds.getFirstValue("/LDAPUserConfig/loginDN");
      String password = (String)hds.getFirstValue("/LDAPUserConfig/password");

      // The first loginDN value becomes the aspect's user, and the first password value its
      // password, both passed on as read.
      LDAPUserAspect ua = new LDAPUserAspect(userDN, password);

      context.createResponseFrom(ua);
      }
   }
