/*
 * Shows the ping pong game in a window and sends the player's pointer back to it. Mouse motion on
 * a canvas is recorded, and a background thread paces itself to about 32 ms per frame. Each frame
 * it moves the bat toward the pointer, writes the bat position to the bat resource, reads the ball
 * positions and draws balls and bat through a two-buffer strategy. Wall size, ball radius and bat
 * size come from a cached constants representation, which is re-read only when missing or expired;
 * resizing the canvas writes new wall dimensions back to that resource. An impact sound, loaded
 * once into memory, plays when the transport reports audio on and an impact is strong enough.
 */
package org.teldafen.dorvitor.pingpong.transport;

import com.ten60.dorvitor.urii.IURRepresentation;
import org.teldafen.dorvitor.layer1.representation.BooleanAspect;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import org.teldafen.dorvitor.layer1.util.Utils;
import com.ten60.dorvitor.util.Utils1_5;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JFrame;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.representation.ByteArrayAspect;
import org.teldafen.dorvitor.pingpong.representation.ConstantsAspect;
import org.teldafen.dorvitor.pingpong.representation.IAspectConstants;
import org.teldafen.dorvitor.pingpong.representation.IAspectPingPong;
import org.teldafen.dorvitor.pingpong.representation.IAspectPoint;
import org.teldafen.dorvitor.pingpong.representation.PointAspect;

/**
 * Listens for mouse motion on its own canvas, not on the frame. mouseMoved only records the
 * pointer; all drawing happens on the runner thread.
 */
public class PingPongFrame extends JFrame implements MouseMotionListener
   {
      // Our UI
      PingPongTransport mUI;

      // The resource collecting our quant constants
      private IURRepresentation mConstantsRep;
      /**
       * Aspect taken from mConstantsRep and replaced together with it whenever updateConstants
       * re-sources. It is also copied into a new ConstantsAspect when the canvas is resized.
       */
      IAspectConstants mConstants;

      // Display area     
      int mWidth, mHeight;      // physical 
      /**
       * Read from BALL_RADIUS; each ball is drawn as a circle of this radius centred on its
       * reported position.
       */
      private int mBallRadius;
      private Canvas mCanvas;

      // Control Panel
      private ControlPanel mCP;

      // Canvas stratagy
      BufferStrategy mStrategy;

      private int mKey;

      // Mouse controlled bat
      private int mMouseX;
      private int mMouseY;
      /**
       * mMouseX/mMouseY is the bat centre that is drawn and sent. mActualMouseX/Y is the last
       * pointer position from mouseMoved, which the bat chases by at most mMaxBatMovement pixels
       * per frame.
       */
      private int mActualMouseX;
      private int mActualMouseY;

      // Bat size, and the maximum distance the bat may move towards the mouse per frame
      private int mBatWidth;
      private int mBatHeight;
      private int mMaxBatMovement = 16;

      // Various manufactured colours for use with the balls
      private Color[] mColours;

      // Animation Thread
      RunnerThread mThread;

      // Sound player
      private float mLastImpactVelocity;
      /**
       * One player is used for every impact, and each play is given the same in-memory sound.
       */
      private SoundPlayer mSoundPlayer = new SoundPlayer();
      private IAspectReadableBinaryStream mSound;
      
      // Hues for ball colours
      private static float[] hues = new float[] { .708f, .125f, .0416f, 0.375f };
      /**
       * Smoothed frame time in ms, used only by the last timing branch of synchronizeFrame; it
       * starts at 20.
       */
      private float mAverageFrameTime = 20;
      /**
       * Timestamp of the previous synchronizeFrame call, in ms or in ns depending on the branch
       * taken there; it is 0 until the first frame.
       */
      private long mLastFrameTime;
      
      // Constructor         
      public PingPongFrame(PingPongTransport aUI, Point aLocation) throws Exception 
         {
            // Cache our UI
            mUI = aUI;
                                    
            // And read our contants so that we can create our display area with the correct constants
            updateConstants();

            // Set our location
            if (aLocation != null) setLocation(aLocation);

            // Set our title            
            setTitle("Ping Pong");

            // Generate a lookup table of HSV colours for the balls
            mColours = new Color[32];
            // Ball i uses mColours[i % 32], so ball index 32 reuses the colour of ball 0.
            for (int i=0;i<32;i++)
               {
                  mColours[i] = generateColour();                  
               }

            // Setup the sound            
            IAspectReadableBinaryStream s = (IAspectReadableBinaryStream) 
                                                mUI.getRequestContext().sourceAspect(
                                                   "ffcpl:/pingpong/sound", 
                                                   IAspectReadableBinaryStream.class
                                                   );
            
            // The whole sound stream is read into memory, with the buffer sized from its reported
            // content length. Wrapping the bytes in a ByteArrayAspect lets the same data be played
            // on every impact.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(s.getContentLength());
            Utils.pipe(s.getInputStream(), baos);
            mSound = new ByteArrayAspect(baos);
            
            // Remember the initial width of the window            
            final int width  = mWidth;
            final int height = mHeight;
            
            // Create our canvas           
            mCanvas = new Canvas()
               {
                  // We override the preferred size of our canvas so that it's not effected by the current window size
                  public Dimension getPreferredSize()
                     { 
                         // Returns the wall size from the constants rather than the component's
                         // current size, so each pack() fits the window around mWidth by mHeight.
                         return new Dimension(mWidth, mHeight);                   
                     }   
               };

            mCanvas.addMouseMotionListener(this);
            // The runner thread renders every frame itself through the buffer strategy, so AWT
            // repaint requests are not needed.
            mCanvas.setIgnoreRepaint(true);
            mCanvas.addComponentListener(
                                new ComponentAdapter()
                                 {
                                    // The new canvas size becomes the wall size: it is set on a
                                    // copy of the constants and sunk to the current constants
                                    // resource. The buffer strategy is dropped so the next frame
                                    // creates one at the new size.
                                    public void componentResized(ComponentEvent aEvent) 
                                       {   
                                          try
                                             {
                                                mWidth = aEvent.getComponent().getWidth();
                                                mHeight = aEvent.getComponent().getHeight();
                                                ConstantsAspect aspect = new ConstantsAspect(mConstants);
                                                aspect.setValue("WALL_WIDTH", new Integer(mWidth));
                                                aspect.setValue("WALL_HEIGHT", new Integer(mHeight));
                                                getRequestContext().sinkAspect("ffcpl:/pingpong/constants/current", aspect);
                                                synchronized(this) { mStrategy = null; }
                                                pack();
                                             } 
                                          catch (NKFException e) 
                                             {
                                                e.printStackTrace();
                                             }                                  
                                       }
                                 }
                                );
            
            // Requst the window be closed           
            addWindowListener(new WindowAdapter()
                                   {
                                      // Stops the animation first, waiting for the frame in
                                      // progress to finish, then marks the screen hidden. The
                                      // transport's poll thread reads isVisible and, once it is
                                      // false, calls stop(), which disposes this window.
                                      public void windowClosing(WindowEvent e) 
                                         {
                                            mThread.setStopped();
                                            try 
                                               {
                                                  mUI.getRequestContext().sinkAspect("ffcpl:/pingpong/isVisible", new BooleanAspect(false));
                                               }
                                             catch (NKFException e2)
                                                {
                                                   System.out.println(e2.toString());
                                                }                                             
                                         }
                                   }
                                );
            
            // Build and fill the user interface   
            mCP = new ControlPanel(this);
            getContentPane().add("North", mCP);
            getContentPane().add("Center", mCanvas);
            pack();
            // The window is shown before the runner starts because createBufferStrategy, called on
            // the first frame, needs a displayable canvas.
            setVisible(true);

            // Create and start the animation thread
            mThread = new RunnerThread(this);
            mThread.start();
         }
    
      
      // Generate a single pleasing HSV Colour.
      private Color generateColour()
         {
            // i is 0 or 1, so only hues[0] or hues[1] can be picked.
            int i = (int) (Math.random()*2);
            // r lies in [0.5, 1.5). Brightness is r capped at 1 and saturation is 2 - r capped at
            // 1, so one of them is always full: r = 0.7 gives s = 1, v = 0.7, and r = 1.3 gives s
            // = 0.7, v = 1.
            float r = (float)Math.random()+0.5f;
            float v = r;
            if (v > 1.0f) v = 1.0f;
            float s = 2.0f-r;
            if (s > 1.0f) s = 1.0f;
            return new Color(Color.HSBtoRGB(hues[i], s, v));
         }
      
      public INKFConvenienceHelper getRequestContext()
         {
            return mUI.getRequestContext();
         }
      
      IAspectConstants getConstants()
         {
            return mConstants;
         }

      public void stop()
         {
            // setStopped joins the runner, so no frame is being drawn when the window is disposed.
            mThread.setStopped();        // Stop the animation
            setVisible(false);           // Dispose of it
            dispose(); 
         }  
         
      // Update our current Constants from the ConstantsResource 
      private void updateConstants() throws NKFException
         {
            // Re-sources only when nothing is cached or the cached representation's metadata
            // reports it expired, so the per-frame call is usually just this check.
            if ((mConstantsRep == null) || mConstantsRep.getMeta().isExpired())
            {      
               INKFConvenienceHelper context = mUI.getRequestContext();
               mConstantsRep = context.source("ffcpl:/pingpong/constants/current", 
                                                                  IAspectConstants.class
                                                                  );
               mConstants = (IAspectConstants) mConstantsRep.getAspect(IAspectConstants.class);

               // And read our contants so that we can create our display area with the correct constants
               int w = mConstants.getValue("WALL_WIDTH").intValue();
               int h = mConstants.getValue("WALL_HEIGHT").intValue();
               mBallRadius = mConstants.getValue("BALL_RADIUS").intValue();
                              
               // Set the display size and discard the strategy buffer
               mWidth = w;
               mHeight = h;
               // Dropping the strategy makes the next updateUI create a fresh one that matches the
               // new size.
               mStrategy = null;

               // Size the canvas
               if (mCanvas !=  null) { mCanvas.setSize(w, h); }             

               // Pack and resize to preferred size
               pack();
               setSize(getPreferredSize());

               // Bat size
               mBatWidth = mConstants.getValue("BAT_WIDTH").intValue();
               mBatHeight = mConstants.getValue("BAT_HEIGHT").intValue();                                                           
            }          
         } 
         
      public PingPongTransport getUI() {return mUI;}    
           

      // Mouse Motion
      public void mouseDragged(MouseEvent e)
         {
            // We aren't interested in drags 
         }
         
      public void mouseMoved(MouseEvent e)
         {             
            // Runs on the AWT event thread and only records the pointer; the runner thread moves
            // the bat toward it.
            mActualMouseX = e.getX();
            mActualMouseY = e.getY();
         }
   
      // Our animation thread         
      static class RunnerThread extends Thread 
         {
            /**
             * Volatile so the loop in run() sees a stop requested from the event thread or from
             * the transport's poll thread.
             */
            private volatile boolean mStopped ;
            private final PingPongFrame frame;
        
            private RunnerThread(PingPongFrame frame)
               {
                  this.frame = frame;
                  mStopped = false;
               }
         
            /**
             * Sets the flag and then joins, so the caller waits until the current frame and its
             * sleep finish. Once the thread has ended, a second call returns at once.
             */
            public void setStopped()
               {
                  mStopped = true;
                  
                  try 
                     {
                        join();
                     } 
                  catch (InterruptedException e) 
                     {
                     }
               }
              
            /**
             * An exception in one frame is printed, and the loop carries on with the next frame.
             * An NKFException is printed as a single line instead of a stack trace.
             */
            public void run()
               {
                  while (!mStopped) 
                     {
                        try
                           {
                              frame.updateUI();
                           }
                        catch (NKFException e)
                           {
                              System.out.println(e.toString());
                           }
                        catch (Exception e)
                           {
                              e.printStackTrace();
                           }  

                        synchronizeFrame();
                     }
               }
              
            /**
             * Target period in ms; because the sleep is computed as PERIOD - 1 - t, frames are
             * paced to about 32 ms.
             */
            private static final int PERIOD = 33; 
                  
            /**
             * t is the ms since the previous call's timestamp, which was taken before that call's
             * sleep. It is measured by a wall-clock difference where the file separator is '/', by
             * System.nanoTime called through reflection when Utils1_5 reports it suitable, or
             * otherwise by a wall-clock difference smoothed into a running average.
             */
            private void synchronizeFrame()
               {
                   long t  = 0;
                   if (File.separatorChar == '/') // Unix-like platform
                      {
                         long t2 = System.currentTimeMillis();
                         t = t2 - frame.mLastFrameTime;
                         frame.mLastFrameTime = t2;
                      }                
                   else if (Utils1_5.isSuitable())
                      {
                         try
                            {
                               Method m = System.class.getMethod("nanoTime");
                               long t2 = ((Long)m.invoke(null)).longValue();
                               // nanoTime is in ns, so dividing by 1,000,000 gives ms. If the
                               // reflective call fails, t stays 0 and the full 32 ms is slept.
                               t = (t2 - frame.mLastFrameTime) / 1000000;
                               frame.mLastFrameTime = t2;
                            }
                         catch (Exception e)
                            {
                            }
                      }
                   else
                      {
                         long t2 = System.currentTimeMillis();
                         float diff = t2 - frame.mLastFrameTime;
                         frame.mLastFrameTime = t2;
                         // Each frame moves the average 1% toward the newest interval: with the
                         // average at 20 and a 30 ms interval it becomes 19.8 + 0.3 = 20.1.
                         frame.mAverageFrameTime = frame.mAverageFrameTime * 0.99f + diff * 0.01f;
                         t = (long)frame.mAverageFrameTime;   
                      }      
          
                   // For example, t = 12 sleeps 20 ms. When t is 32 or more there is no sleep. A
                   // negative t, or the very first frame when mLastFrameTime is still 0, falls outside (0,
                   // PERIOD] and also skips the sleep.
                   long p = (PERIOD - 1) - t;
                   if ((p > 0) && (p <= PERIOD))
                      {
                         try
                            {
                               Thread.sleep(p);
                            }   
                          catch (Exception e)
                            {
                            }
                      }
               }      
         }
      
      /**
       * Called once per frame by RunnerThread: it moves the bat, publishes it, refreshes the
       * constants, reads the ball state, draws, and may play the impact sound. Any exception other
       * than a failed bat sink ends the frame early and is reported by run().
       */
      private void updateUI() throws Exception  
         {
            int dx = mActualMouseX - mMouseX;
            int dy = mActualMouseY - mMouseY;
            float d = (float)Math.sqrt(dx*dx+dy*dy);
            // Caps bat travel at mMaxBatMovement along the line to the pointer. With the pointer
            // 30 right and 40 down (d = 50), the bat moves 9.6 and 12.8, truncated to 9 and 12 by
            // the compound int assignment. Within 16 px it snaps straight to the pointer.
            if (d > mMaxBatMovement)
               {   
                  mMouseX += dx/d * mMaxBatMovement;
                  mMouseY += dy/d * mMaxBatMovement;
               }
            else
               {
                  mMouseX = mActualMouseX;
                  mMouseY = mActualMouseY;
               }
            
            IAspectPoint bat = new PointAspect(mMouseX, mMouseY);
            try
               {
                  // A failed bat update is printed, and the frame still draws the bat at its local
                  // position.
                  getRequestContext().sinkAspect("ffcpl:/pingpong/bat", bat);
               }
            catch (NKFException e)
               {
                  System.out.println(e.toString());
               }  
               
            // Runs every frame, so a resize or an outside change to the constants takes effect on
            // the first frame after the cached representation expires.
            updateConstants();
            
            IAspectPingPong gameState = (IAspectPingPong) getRequestContext().sourceAspect("ffcpl:/pingpong/balls", 
                                                                                            IAspectPingPong.class
                                                                                            );
            
            // Use double-buffer stategy
            BufferStrategy bs;
            if (mStrategy == null)
               {
                  // With two buffers, drawing goes to the back buffer and show() flips it, so each
                  // frame appears whole.
                  mCanvas.createBufferStrategy(2);
                  mStrategy = bs = mCanvas.getBufferStrategy();
               }
            else
               {
                  bs = mStrategy;
               }
            
            Graphics g = bs.getDrawGraphics();            
            // The whole back buffer is painted every frame, so when the canvas is wider than the
            // wall, the strip from mWidth to the canvas edge is filled as well.
            if (mWidth != mCanvas.getWidth())
               {
                  g.setColor(Color.LIGHT_GRAY);
                  g.fillRect(mWidth, 0, (mCanvas.getWidth() - mWidth), mCanvas.getHeight());
               }
                       
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, mWidth, mHeight);
            
            // Drawn from the last ball to the first, so lower-numbered balls end up on top where
            // balls overlap.
            for (int i=gameState.getBallCount() - 1; i>=0; i--)
               {
                  g.setColor(mColours[i%32]);
                  g.fillOval(gameState.getBallPosition(i).x-mBallRadius, gameState.getBallPosition(i).y-mBallRadius, mBallRadius*2, mBallRadius*2);
               }
            g.setColor(Color.WHITE);
            // The bat is a rectangle centred on its position, drawn after the balls so balls never
            // cover it.
            g.fillRect(mMouseX - mBatWidth/2, mMouseY - mBatHeight/2, mBatWidth, mBatHeight);
                 
            bs.show();
            Toolkit.getDefaultToolkit().sync();   // Flush the graphics pipeline
                             
            if (mUI.isAudible())
               {
                  // Play impact sound if the impact velocity exceeds 0.5 and the last one played
                  float i = gameState.maxImpactVelocity();
                  // A sound plays only for an impact above 0.5 that also beats
                  // mLastImpactVelocity. That value decays by 5% on each audible frame without a
                  // sound: after a 2.0 impact, 14 quiet frames bring it to 2.0 x 0.95^14 ≈ 0.98,
                  // below an impact of 1.0.
                  if ((i > mLastImpactVelocity)&&(i > 0.5f))
                     {
                        // Set volume                        
                        float db = -15.0f / i;
                        mSoundPlayer.playSound(mSound, db);
                        mLastImpactVelocity = i;
                     }
                  else
                     {
                        mLastImpactVelocity *=0.95f; 
                     }
               }            
         }

   }
