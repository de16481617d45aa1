/*
 * Drives the ping-pong game window through the kernel and AWT/Swing. A sink of true to
 * ffcpl:/pingpong/isVisible opens a PingPongFrame, and stopping and restarting the transports
 * closes and reopens it. With the frame up, the window test checks ball movement through the balls
 * aspect, bat drawing after a mouse move, the About and Sound buttons, wall size after a resize,
 * and closing. A separate test parses constants presets from plain text. await polls for effects
 * that the window produces after a request has returned.
 */
package org.teldafen.dorvitor.pingpong.transport;

import static org.junit.Assert.*;

import com.ten60.dorvitor.container.TestKernel;
import com.ten60.dorvitor.urii.IURRepresentation;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Test;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.pingpong.representation.IAspectConstants;
import org.teldafen.dorvitor.pingpong.representation.IAspectPingPong;

/**
 * The game window under the transport (needs a display, e.g. Xvfb); presets.
 */
public class PingPongTest {
   /**
    * A condition polled by await; any exception it throws fails the test.
    */
   interface Check { boolean ok() throws Exception; }

   /**
    * Runs the check, then sleeps 50 ms between tries until it holds, and fails with timed out once
    * 4000 ms have passed. A condition that is already true returns without sleeping.
    */
   static void await(Check aCheck) throws Exception {
      for (long end = System.currentTimeMillis() + 4000; !aCheck.ok(); Thread.sleep(50))
         assertTrue("timed out", System.currentTimeMillis() < end);
   }

   /**
    * Returns the first showing frame of the class among all frames in the process, or null;
    * disposed frames are not showing, so they are skipped.
    */
   static Frame find(Class aClass) {
      for (Frame f : Frame.getFrames()) if (aClass.isInstance(f) && f.isShowing()) return f;
      return null;
   }

   /**
    * Searches the component tree depth first for the first instance of aClass. A non-null aText
    * works only for button classes, because the match is cast to AbstractButton to compare its
    * text.
    */
   static Component child(Container aParent, Class aClass, String aText) {
      for (Component c : aParent.getComponents()) {
         if (aClass.isInstance(c) && (aText == null || aText.equals(((AbstractButton) c).getText()))) return c;
         Component found = c instanceof Container ? child((Container) c, aClass, aText) : null;
         if (found != null) return found;
      }
      return null;
   }

   @Test
   public void window() throws Exception {
      // Without a display, the test is skipped, not failed.
      Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
      assertEquals("ok", TestKernel.run("sink ffcpl:/pingpong/isVisible data:text/plain,true"));
      await(() -> find(PingPongFrame.class) != null);
      // stopping the transport closes the window, and a restart opens it again
      final PingPongFrame first = (PingPongFrame) find(PingPongFrame.class);
      // The window must already be gone when stopTransports returns, since it is checked at once
      // without await.
      TestKernel.get().stopTransports();
      assertFalse(first.isDisplayable());
      TestKernel.get().startTransports();
      await(() -> find(PingPongFrame.class) != null);
      final PingPongFrame frame = (PingPongFrame) find(PingPongFrame.class);
      try {
         // balls move and stay inside the walls
         NKFHelperImpl helper = TestKernel.get().createHelper();
         IAspectPingPong a = (IAspectPingPong) helper.sourceAspect("ffcpl:/pingpong/balls", IAspectPingPong.class);
         Point p = a.getBallPosition(0);
         // Waits until ball 0 has left p, read through the same aspect a, so that aspect follows
         // the running game.
         await(() -> !a.getBallPosition(0).equals(p));
         // 100 fresh reads of ball 0 must each lie within 0..mWidth and 0..mHeight, bounds
         // included.
         for (int i = 0; i < 100; i++) {
            Point q = ((IAspectPingPong) helper.sourceAspect("ffcpl:/pingpong/balls", IAspectPingPong.class)).getBallPosition(0);
            assertTrue(q.x >= 0 && q.y >= 0 && q.x <= frame.mWidth && q.y <= frame.mHeight);
         }
         // the bat follows the mouse
         final Canvas canvas = (Canvas) child(frame.getContentPane(), Canvas.class, null);
         // A synthetic mouse move to (200, 100) on the canvas; the bat is then expected to be
         // drawn white at that point.
         canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 200, 100, 0, false));
         final Point s = canvas.getLocationOnScreen();
         final Robot robot = new Robot();
         // Robot reads the screen pixel at the canvas's screen origin plus the same (200, 100)
         // offset.
         await(() -> Color.WHITE.equals(robot.getPixelColor(s.x + 200, s.y + 100)));
         // About opens the about page; the sound switch turns impacts on
         SwingUtilities.invokeAndWait(() -> ((AbstractButton) child(frame, AbstractButton.class, "About")).doClick());
         await(() -> find(AboutWindow.class) != null);
         // The about window is disposed here so it does not stay open.
         find(AboutWindow.class).dispose();
         SwingUtilities.invokeAndWait(() -> ((AbstractButton) child(frame, AbstractButton.class, "Sound")).doClick());
         await(() -> frame.getUI().isAudible());
         // a resize writes the wall size
         SwingUtilities.invokeAndWait(() -> frame.setSize(500, 260));
         // Polls until WALL_WIDTH equals the canvas width followed by a newline, so a longer
         // number with the same digits in front cannot match.
         await(() -> TestKernel.run("source ffcpl:/pingpong/constants/current")
                 .contains("WALL_WIDTH=" + canvas.getWidth() + "\n"));
         assertTrue(TestKernel.run("source ffcpl:/pingpong/constants/current").contains("WALL_HEIGHT=" + canvas.getHeight()));
         // closing sinks isVisible false and the transport disposes the window
         SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
         // The next line reads isVisible back without waiting, so closing must sink false at once;
         // disposal is awaited after that.
         assertEquals("false", TestKernel.run("source ffcpl:/pingpong/isVisible"));
         await(() -> !frame.isDisplayable());
      }
      finally {
         // Resets sound and visibility even when an assertion fails, and waits for disposal so
         // later tests start without the window.
         TestKernel.run("sink ffcpl:/pingpong/isAudible data:text/plain,false");
         TestKernel.run("sink ffcpl:/pingpong/isVisible data:text/plain,false");
         await(() -> !frame.isDisplayable());
      }
   }

   @Test
   public void presets() throws Exception {
      NKFHelperImpl helper = TestKernel.get().createHelper();
      // The data: text is URL-encoded, and %0A separates the two name=value lines.
      helper.sink("transient:preset", helper.source("data:text/plain,WALL_WIDTH=400%0AGRAVITY=1"));
      IAspectConstants c = (IAspectConstants) helper.sourceAspect("transient:preset", IAspectConstants.class);
      // Integer names stay Integer, others become Float, unlisted names keep their defaults
      assertEquals(Integer.valueOf(400), c.getValue("WALL_WIDTH"));
      assertEquals(Float.valueOf(1), c.getValue("GRAVITY"));
      assertEquals(Integer.valueOf(2), c.getValue("BALL_COUNT"));
      // Sinking the aspect writes it back as text, and the Float GRAVITY comes out as 1.0.
      helper.sinkAspect("transient:preset2", c);
      String text = TestKernel.run("source transient:preset2");
      assertTrue(text, text.contains("WALL_WIDTH=400") && text.contains("GRAVITY=1.0"));
      // a read of a shipped resource expires once a sink replaces it (the frame re-reads its constants so)
      IURRepresentation rep = helper.source("ffcpl:/pingpong/sound");
      // Sinking rep back to the identifier it came from is enough to expire it.
      helper.sink("ffcpl:/pingpong/sound", rep);
      assertTrue(rep.getMeta().isExpired());
      // an Integer name refuses a decimal
      helper.sink("transient:preset3", helper.source("data:text/plain,BALL_COUNT=2.5"));
      try {
         helper.sourceAspect("transient:preset3", IAspectConstants.class);
         fail();
      }
      catch (NKFException e) {
         assertTrue(e.toString(), e.toString().contains("2.5"));
      }
   }
}
