/*
 * Runs a DSML batch against a directory. The operand string is parsed into LDAP request messages,
 * each sent on a pooled connection bound for the given user, and every response is written into
 * one DOM document returned as XML. The pool comes from the optional config argument, otherwise
 * from a fixed resource.
 */
package org.teldafen.dorvitor.ldap.accessor;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPMessageQueue;
import com.novell.ldap.util.DOMWriter;
import com.novell.ldap.util.DSMLReader;

import java.io.StringReader;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.dorvitor.ldap.aspect.LDAPConnectionPoolAspect;
import org.teldafen.dorvitor.ldap.aspect.LDAPUserAspect;
import org.w3c.dom.Document;

public class LdapBatch extends StandardAccessorImpl
   {
   public LdapBatch()
      {
      declareThreadSafe();
      declareSourceRepresentation(Document.class);
      }

   public void onSource(INKFRequestContext context) throws Exception
      {
      String dsml = (String)context.source("arg:operand", String.class);

      LDAPConnectionPoolAspect connectionPool = null;
      if (context.getThisRequest().argumentExists("config"))
         {
         connectionPool = (LDAPConnectionPoolAspect)context.source("arg:config", LDAPConnectionPoolAspect.class);
         }
      else
         {
         connectionPool = (LDAPConnectionPoolAspect)context.source("res:/etc/LDAPConnectionConfig.xml", LDAPConnectionPoolAspect.class);
         }

      LDAPUserAspect user = (LDAPUserAspect)context.source("arg:user", LDAPUserAspect.class);

      DSMLReader reader = new DSMLReader(new StringReader(dsml));
      LDAPConnection connection = connectionPool.getConnection(user);
      DOMWriter writer = new DOMWriter();

      try
         {

         LDAPMessage message;
         while((message = reader.readMessage()) != null)
            {
            // Each request's response queue is drained before the next request is read, so the
            // output keeps responses grouped in request order.
            LDAPMessageQueue queue = connection.sendRequest(message, null);

            // Process the results
            LDAPMessage result;
            while ((result = queue.getResponse()) != null)
               {
               writer.writeMessage(result);
               }
            }
         }
      finally
         {
         // Releasing in finally returns the connection to the pool even when reading, sending or
         // writing throws, and finish runs on both paths too.
         connectionPool.releaseConnection(connection);
         writer.finish();
         }

      // The response is the document that owns the writer's root element, typed as XML.
      INKFResponse response = context.createResponseFrom(writer.getRootElement().getOwnerDocument());
      response.setMimeType("text/xml");
      }
   }
