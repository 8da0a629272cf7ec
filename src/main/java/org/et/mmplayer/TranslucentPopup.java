/*
 * Shows a text in a borderless, always-on-top window with a semi-transparent black background,
 * centred on screen, and disposes it after the timeout.
 */
package org.et.mmplayer;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Undecorated, translucent, always-on-top window showing a message.
 * 
 * It hides itself after the given timeout in milliseconds.
 */
public class TranslucentPopup extends JFrame
{

	public TranslucentPopup(String text, Color fg, int timeout) 
	{
	    super("") ;

	    setUndecorated(true);
		setAlwaysOnTop(true);
	    setBackground(new Color(0, 0, 0, 150));
	    JPanel p = new JPanel();
	    setContentPane(p);
	    // The panel and label are fully transparent so the frame's alpha-150 background shows
	    // through.
	    p.setBackground(new Color(0,0,0,0));
	    p.setLayout(new MigLayout("ins 20"));
	    p.setBorder(BorderFactory.createLineBorder(Color.white));
		JLabel msg = new JLabel() ;
		msg.setBackground(new Color(0,0,0,0));
		msg.setForeground(fg);
		msg.setText(text);
	    setBackground( new Color(0,0,0,150));
	    add(msg);
	    pack();
	    setLocationRelativeTo(null); // center
	    setVisible(true);

	    // make hide thread
	    Thread t = new Thread(
	    		() -> { 
					// An interrupt ends the wait early and the window is still disposed.
					try { Thread.sleep(timeout); } catch(InterruptedException ie) {
					}
					// Disposal is queued on the event thread, as Swing requires.
					SwingUtilities.invokeLater(this::dispose);
					System.out.println("POPUP HIDE");
				}
	    );
	    
	    // start
	    SwingUtilities.invokeLater(() -> {
	    	t.start();
	    });
	    System.out.println("POPUP END");		
	}
}
