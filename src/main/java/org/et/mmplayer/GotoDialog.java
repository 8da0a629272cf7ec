/*
 * Opens a modal, undecorated dialog in which the user types a time as hours, minutes, seconds and
 * milliseconds and jumps the player there. The field starts with the given time formatted by
 * Bingford.sec2Time. Clicking the ">>" button converts the text to milliseconds and passes it to
 * the media player's setTime. Both the field and the button listen for keys, so Enter clicks the
 * button and Escape closes the dialog from either one.
 */
package org.et.mmplayer;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

/**
 * goto dialog
 */

class GotoDialog extends JDialog implements KeyListener {

  private JTextField tfGoto;
  private final JButton btnGoto;
  private final Logger log;

  GotoDialog(long time) {
    // Modal and owned by the main frame, so the constructor's setVisible call blocks until the
    // dialog is disposed.
    super(Main.frame, Main.i18n.getProperty("menu.video.jumpTo"), true);
    setUndecorated(true);

    log = Logger.get("GotoDlg");

    JPanel p = new JPanel();
    p.setBackground(Editor.colBgBookmarks);
    p.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
    p.setLayout(new BorderLayout());
    
    try {
      MaskFormatter mfmt = new MaskFormatter("##:##:##.###");
      // A deleted digit reads as 0.
      mfmt.setPlaceholderCharacter('0');
      tfGoto = new JFormattedTextField(mfmt);
    } catch (ParseException e) {
      log.err(e);
      // Without the mask, the plain field still has to hold text in the fixed positions read by
      // the button.
      tfGoto = new JTextField();
    }
    tfGoto.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
    tfGoto.setText(Bingford.sec2Time(time));
    tfGoto.setFont(Main.UIFontXL);
    tfGoto.addKeyListener(this);
    // Places the caret at the start, so typing begins at the hour digits.
    tfGoto.setCaretPosition(0);
    p.add(tfGoto, BorderLayout.CENTER);
    
    btnGoto = new JButton(">>");
    btnGoto.setFont(Main.UIFont);
    btnGoto.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
    // Also listening on the button keeps Enter and Escape working when the button has focus.
    btnGoto.addKeyListener(this);
    btnGoto.addActionListener((e) -> {
      // With no current video, the click does nothing and the dialog stays open.
      if(Main.data.getCurrentVideo() != null) {
        String timestr = tfGoto.getText();
        // Reads the fixed character positions 0-1, 3-4, 6-7 and 9 onward. Example: "01:02:03.045"
        // gives 3600000 + 120000 + 3000 + 45 = 3723045 ms.
        long time1 = (Integer.parseInt(timestr.substring(0, 2)) * 1000 * 60 * 60) + (Integer.parseInt(timestr.substring(3, 5) ) * 1000 * 60) + (Integer.parseInt(timestr.substring(6, 8) ) * 1000) + Integer.parseInt(timestr.substring(9) );
        Main.player.getMediaPlayer().setTime(time1);
        dispose();
      }
    });
    p.add(btnGoto, BorderLayout.EAST);

    Bingford.colorizeSimple(p, Editor.colFgBookmarks, Editor.colBgBookmarks, false);

    setContentPane(p);
    pack();
    setLocationRelativeTo(Main.frame);
    setVisible(true);
  }

  public void keyTyped(KeyEvent e) {}

  public void keyPressed(KeyEvent e) {
    if(e.getKeyCode() == KeyEvent.VK_ESCAPE) dispose();
    else if(e.getKeyCode() == KeyEvent.VK_ENTER) {
      btnGoto.doClick();
    }
  }

  public void keyReleased(KeyEvent e) {}
}
