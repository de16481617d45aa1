/*
 * Swing panel, laid out left to right, holding a Sound checkbox and an About button. The checkbox
 * starts from the frame UI's current audible state. Each toggle writes the new state as a
 * BooleanAspect through the frame's request context, and each About click opens an AboutWindow.
 */
package org.teldafen.dorvitor.pingpong.transport;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.representation.BooleanAspect;

/**
 * The panel at the top of the frame: a sound switch that writes ffcpl:/pingpong/isAudible and a
 * button that opens the about page.
 */
public class ControlPanel extends JPanel
   {
      public ControlPanel(final PingPongFrame aFrame)
         {
            super(new FlowLayout(FlowLayout.LEFT));
            // Initial state is read once from the UI; later changes to that state do not update
            // the checkbox.
            final JCheckBox sound = new JCheckBox("Sound", aFrame.getUI().isAudible());
            sound.addActionListener(new ActionListener()
                                       {
                                          public void actionPerformed(ActionEvent e)
                                             {
                                                try
                                                   {
                                                      // Each toggle writes the current selection, not a
                                                      // flip of the stored value, so repeated clicks stay
                                                      // in step with the checkbox.
                                                      aFrame.getRequestContext().sinkAspect("ffcpl:/pingpong/isAudible", new BooleanAspect(sound.isSelected()));
                                                   }
                                                catch (NKFException e2)
                                                   {
                                                      // A failed write is only printed, and the checkbox
                                                      // keeps its new state even though nothing was
                                                      // stored.
                                                      System.out.println(e2.toString());
                                                   }
                                             }
                                       });
            JButton about = new JButton("About");
            about.addActionListener(new ActionListener()
                                       {
                                          public void actionPerformed(ActionEvent e)
                                             {
                                                // Each click opens a new window; earlier ones stay
                                                // open.
                                                new AboutWindow().setVisible(true);
                                             }
                                       });
            add(sound);
            add(about);
         }
   }
