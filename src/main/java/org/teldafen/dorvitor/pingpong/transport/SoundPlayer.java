/*
 * Plays one sound per call from a readable binary stream on a new Clip. The gain is applied only
 * when the line supports MASTER_GAIN, and the clip closes itself once it stops. Any failure is
 * swallowed. Only the first failure per SoundPlayer instance is printed, so later calls stay
 * silent.
 */
package org.teldafen.dorvitor.pingpong.transport;

import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays a sound clip at a gain in decibels. Without a sound device the failure is reported once
 * and later calls stay silent.
 */
public class SoundPlayer
   {
      /**
       * Per instance, so each SoundPlayer prints its own first failure.
       */
      private boolean mReported;

      public void playSound(IAspectReadableBinaryStream aStream, float aGain)
         {
            try
               {
                  // A new clip per call, so successive sounds can overlap.
                  final Clip clip = AudioSystem.getClip();
                  // Buffered because AudioSystem.getAudioInputStream needs a stream that supports
                  // mark and reset to detect the format.
                  clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(aStream.getInputStream())));
                  if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
                     {
                        // The gain is clamped to what the line allows.
                        FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                        // For example, with a range of -80 to 6 and a gain of 10, the value set is
                        // 6.
                        control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), aGain)));
                     }
                  clip.addLineListener(new LineListener()
                                          {
                                             public void update(LineEvent aEvent)
                                                {
                                                   // Closing on STOP frees the line once playback ends;
                                                   // without it, each call would hold a line open.
                                                   if (aEvent.getType() == LineEvent.Type.STOP) clip.close();
                                                }
                                          });
                  // start returns at once; playback continues on the audio system's own thread.
                  clip.start();
               }
            catch (Exception e)
               {
                  // Every exception, including a missing device or an unreadable format, ends
                  // here; only the first is printed.
                  if (!mReported)
                     {
                        mReported = true;
                        System.out.println("PingPong sound unavailable: " + e);
                     }
               }
         }
   }
