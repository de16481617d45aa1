/*
 * Runs the ping pong screen as a transport. Starting it launches a thread that, once a second,
 * reads whether the screen should be visible and audible. The thread opens a PingPongFrame when
 * the screen becomes visible and closes it when it stops being visible. The frame holds this
 * transport for its request context and the audible flag. The window's location is remembered, so
 * a reopened window appears where the last one was.
 */
package org.teldafen.dorvitor.pingpong.transport;

import com.ten60.dorvitor.urii.aspect.IAspectBoolean;

import java.awt.Point;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransportImpl;

public class PingPongTransport extends NKFTransportImpl 
   {
      private PingPongPollThread mThread;
      /**
       * Written by the poll thread and read by the frame's runner thread on every frame.
       */
      private boolean mAudible = false;
      /**
       * The open frame, or null when none is shown; only the poll thread changes it.
       */
      private PingPongFrame    mVisible;
      private Point mLastLocation;

      public String getDescription()
         {
            return "PingPong";
         }
      
      protected void startTransport() throws Exception
         {
            mThread = new PingPongPollThread(this);
            mThread.start();
         }
      
      protected void stopTransport() 
         {
            // The join may wait up to about a second for the poll thread's sleep to end. After the
            // loop exits, closing an open frame also waits for that frame's runner.
            mThread.setStopped();
            try 
               {
                  mThread.join();
               } 
             catch (InterruptedException e) 
               {
               }
         }
      
      boolean isAudible()
         {
            return mAudible;
         }

      INKFConvenienceHelper getRequestContext()
         {
            return getContext();
         }

      // Polls the resource holding the open/closed state of the ping pong screen
      static class PingPongPollThread extends Thread
         {
            private volatile boolean mStopRequested;  
            private final PingPongTransport transport;           

            PingPongPollThread(PingPongTransport transport)
               {
                  this.transport = transport;
                  mStopRequested = false;
               }
            
            public void setStopped()
               {
                  mStopRequested = true;
               }
            
            public void run() 
               {
                  while(!mStopRequested) 
                     {
                        // If sourcing fails, isVisible stays false, so an NKFException closes any
                        // open window on that poll. If only the audible read fails, the previous
                        // audible value is kept.
                        boolean isVisible = false;
                        try
                           {
                              isVisible = ((IAspectBoolean) transport.getRequestContext().sourceAspect("ffcpl:/pingpong/isVisible", 
                                                                                                       IAspectBoolean.class
                                                                                                       )).isTrue(); 
                              transport.mAudible = ((IAspectBoolean) transport.getRequestContext().sourceAspect("ffcpl:/pingpong/isAudible", 
                                                                                                                IAspectBoolean.class
                                                                                                                )).isTrue();                                             
                           }
                        catch (NKFException e)
                           {
                              System.out.println(e.toString());
                           }
                           
                        if (isVisible)
                           {                              
                              if (transport.mVisible == null)
                                 {
                                    try
                                       {
                                          // If construction fails, mVisible stays null and the
                                          // next poll tries again.
                                          transport.mVisible = new PingPongFrame(transport, transport.mLastLocation);
                                       }
                                    catch (Exception e)
                                       {
                                          e.printStackTrace();
                                       }   
                                 }
                           }
                        if ((transport.mVisible != null) && !isVisible)
                           {
                              // The location is saved before stop() disposes the window, so the
                              // next frame opens at the same place.
                              transport.mLastLocation = transport.mVisible.getLocation(); 
                              transport.mVisible.stop();
                              transport.mVisible = null;
                           }

                        try
                           {
                              Thread.sleep(1000);
                           }
                        catch (InterruptedException e)
                           {
                           }
                     }
                  // A stopped transport closes its window; a restart opens it again where it was.
                  if (transport.mVisible != null)
                     {
                        transport.mLastLocation = transport.mVisible.getLocation(); 
                        transport.mVisible.stop();
                        transport.mVisible = null;
                     }
               }
         }
      
   }
