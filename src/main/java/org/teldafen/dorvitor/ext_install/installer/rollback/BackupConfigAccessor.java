/*
 * Copies the operand of each source request into a new XML file under a random, unused backup
 * name, then replies with that file's URI inside a uri element.
 */
package org.teldafen.dorvitor.ext_install.installer.rollback;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urrequest.URRequest;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.layer1.representation.StringAspect;

public class BackupConfigAccessor extends NKFAccessorImpl
   {
   private static String backupBase="ffcpl:/org/teldafen/dorvitor/ext_install/installer/rollback/backup";
   public BackupConfigAccessor()
      {
      // Handles source requests.
      super(0,false,URRequest.RQT_SOURCE);
      }  
      
   public void processRequest(INKFConvenienceHelper context) throws Exception
      {
      String backupURI;
      // pick a backup file name that is not already in use
      do
         {
         // A random number from 0 to 65535 is appended to the base path, so a draw of 0.5 gives
         // backup32768.xml.
         backupURI=backupBase+Integer.toString((int)(Math.random()*65536))+".xml";   
         } while (context.exists(backupURI));
      
      IURAspect configAspect=context.sourceAspect("this:param:operand",IURAspect.class);      
      context.sinkAspect(backupURI,configAspect);
      INKFResponse res=context.createResponseFrom(new StringAspect("<uri>"+backupURI+"</uri>"));
      res.setMimeType("text/xml");      
      // Marked expired because each call writes a new file, so a cached reply would point to the
      // wrong one.
      res.setExpired();
      context.setResponse(  res       );
      }
   }
