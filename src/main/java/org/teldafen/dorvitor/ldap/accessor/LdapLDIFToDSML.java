/*
 * Converts LDIF read from the operand stream into DSML without contacting any server: each record
 * is read as an LDAP message and written straight into a DOM document, which becomes the XML
 * response.
 */
package org.teldafen.dorvitor.ldap.accessor;

import com.novell.ldap.LDAPMessage;
import com.novell.ldap.util.DOMWriter;
import com.novell.ldap.util.LDIFReader;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

public class LdapLDIFToDSML extends StandardAccessorImpl
   {
   public LdapLDIFToDSML()
      {
      declareThreadSafe();
      declareSourceRepresentation(Document.class);
      }

   public void onSource(INKFRequestContext context) throws Exception
      {
      IReadableBinaryStreamRepresentation ldif = (IReadableBinaryStreamRepresentation)context.source("arg:operand", IReadableBinaryStreamRepresentation.class);

      LDIFReader reader = new LDIFReader(ldif.getInputStream());
      DOMWriter writer = new DOMWriter();

      try
         {
         LDAPMessage message;
         // Records are written in the order they appear, until the reader returns null.
         while((message = reader.readMessage()) != null)
            {
            writer.writeMessage(message);
            }
         }
      finally
         {
         // finish runs even if a record fails to parse.
         writer.finish();
         }

      INKFResponse response = context.createResponseFrom(writer.getRootElement().getOwnerDocument());
      response.setMimeType("text/xml");
      }
   }
