/*
 * Shows a read-only, scrollable window, 400 by 500 pixels, that renders the about.html page found
 * on the class path under the pingpong doc package.
 */
package org.teldafen.dorvitor.pingpong.transport;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class AboutWindow extends JFrame 
   {
      public AboutWindow()
         {
            super("About PingPong");
            try 
               {
                  URL url = getClass().getClassLoader().getResource("org/teldafen/dorvitor/pingpong/doc/about.html");
                  JEditorPane jep = new JEditorPane(url);
                  jep.setEditable(false);
                  JScrollPane jsp = new JScrollPane(jep);
                  getContentPane().add(jsp);
                  jsp.setPreferredSize(new Dimension(400, 500));
                  pack();
               }
            catch (Exception e)
               {
                  // Any failure, such as a page that cannot be loaded, is printed and leaves the
                  // window empty.
                  e.printStackTrace();
               }
         }
   }
