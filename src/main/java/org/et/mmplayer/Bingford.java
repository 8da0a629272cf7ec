/*
 * Static helpers for the player's Swing dialogs, colouring, OS detection, time formatting and
 * resource loading. The message, warning, error and confirm methods wrap a JOptionPane and share
 * popupDialog, which creates a modal dialog over Main.frame, colours it through the recursive
 * colorize and applies Main's font size. Button colouring in colorize and colorizeSimple goes
 * through _colorize, which inverts the scheme by giving buttons the foreground colour as their
 * background. The i18n factory methods build components whose text is looked up in Main.i18n.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Bingford {

	/**
	 * An interrupt ends the wait early; the exception is caught and not rethrown.
	 */
	public static void sleep(long sleepms) {
		try {
			Thread.sleep(sleepms);
		} catch (InterruptedException e) {
		}
	}
 


	/**
	 * Walks the tree depth-first: buttons are handed to _colorize and are not descended into,
	 * while other containers are coloured and then recursed.
	 */
	static void colorize(Container cnt, Color fg, Color bg) {
		Component[] cs = cnt.getComponents();
		for (Component c : cs) {
			if (c instanceof JButton) {
				_colorize( fg, c);
			} else {
				if (c instanceof Container) {
					c.setBackground(bg);
					c.setForeground(fg);
					colorize((Container)c, fg,bg);
				} else {
					c.setBackground(bg);
					c.setForeground(fg);
				}
			}
		}

	}

	/**
	 * On macOS the native look paints its own button face, so the content fill and border are
	 * turned off and the button made opaque, letting the background colour show.
	 */
	private static void _colorize(Color fg, Component c) {
                           
                                if (isMac()) {
                                    ((JButton)c).setContentAreaFilled(false);
                                    ((JButton)c).setOpaque(true);
				    ((JButton)c).setBorderPainted(false);
                                }
				c.setBackground(fg);
				c.setForeground(Color.white);
	}

	/**
	 * Replacing the options with localized strings makes getValue return the chosen string. It is
	 * null when the dialog is closed without a choice, which counts as "no".
	 */
	static boolean confirm(String title, String question, Color fg, Color bg) {
		JOptionPane confirm = new JOptionPane(question, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
		confirm.setOptions(new String[] { Main.i18n.getProperty("btn.yes"), Main.i18n.getProperty("btn.no") });
		popupDialog(title, fg, bg, confirm);
		if (confirm.getValue() != null && confirm.getValue().equals(Main.i18n.getProperty("btn.yes")))
			return true;
		return false;
	}

	public static void message(String title, String message, Color fg, Color bg) {
		JOptionPane messagePane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
		popupDialog(title, fg, bg, messagePane);
	}

	/**
	 * Toolkit modality makes setVisible block until the user closes the dialog, so the caller can
	 * read the pane's value once this returns. Colours and font size are applied before pack so
	 * the size fits the final font.
	 */
	private static void popupDialog(String title, Color fg, Color bg, JOptionPane messagePane) {
		JDialog d = messagePane.createDialog(Main.frame, title);
		d.setName(title);
		d.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
		colorize(d, fg, bg);

		Main.updateFontSize(d);

		d.pack();
		d.setVisible(true);
		d.dispose();
	}

	static void plainMessage(String title, String message, Color fg, Color bg) {
		JDialog d = new JDialog(Main.frame, title);
		d.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
                 
		JLabel l = new JLabel(message);
		d.setLayout(new MigLayout("insets 10", "[grow]"));
		d.add(l, "span, grow, wrap 30px");

		JButton b = new JButton(Main.i18n.getProperty("btn.ok"));
		b.addActionListener(e -> {
			d.dispose();
		});
		b.setPreferredSize(new Dimension(200, 50));
		d.add(b, "center");

		// colorize has already given the button the foreground colour, so the fixed blue and white
		// must be set afterwards to win.
		colorize(d, fg, bg);
		b.setBackground(new Color(0x1e90ff));
		b.setForeground(Color.white);
		d.pack();
		d.setLocationRelativeTo(Main.frame);
		d.setResizable(false);
		// Only the OK button's handler disposes this dialog.
		d.setVisible(true); // blocks
	}

	public static void warning(String title, String message, Color fg, Color bg) {
		JOptionPane messagePane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION); 
		popupDialog(title, fg, bg, messagePane);
	}

	public static void error(String title, String message, Color fg, Color bg) {
		JOptionPane messagePane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION); 
		popupDialog(title, fg, bg, messagePane);
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().contains("mac");
	}

	/**
	 * Takes milliseconds and formats them as hh:mm:ss.mmm. Example: 3723456 gives 62 minutes with
	 * 3456 left, then 3 seconds with 456 left, 1 hour and 2 minutes, so "01:02:03.456". Hours of
	 * 100 or more print with extra digits.
	 */
	public static String sec2Time(long millis) {
		StringBuilder buffer = new StringBuilder();

		int min = (int) millis / (1000 * 60);
		millis %= (1000 * 60);
		int secs = (int) millis / 1000;
		millis %= 1000;

		int hour = min / 60;
		min %= 60;

		if (hour < 10) {
			buffer.append('0');
		}
		buffer.append(hour).append(':');

		if (min < 10) {
			buffer.append('0');
		}
		buffer.append(min).append(':');

		if (secs < 10) {
			buffer.append('0');
		}
		buffer.append(secs).append('.');

		// Pads milliseconds to three digits: 7 becomes "007" and 45 becomes "045".
		if (millis < 10) {
			buffer.append("00");
		} else if (millis < 100) {
			buffer.append('0');
		}

		buffer.append(millis);

		return buffer.toString();
	}

	/**
	 * A file under the working directory's "config" prefix overrides the bundled resource. The
	 * name is concatenated directly, so "/x.txt" maps to "config/x.txt".
	 */
	public static String resource2String(String name) throws IOException {
		File f = new File("config" + name);
		if (f.exists())
			return FileUtils.readFileToString(f, "UTF-8");
		else
			return IOUtils.resourceToString(name, Charset.forName("UTF-8"));
	}

	/**
	 * Uses the same override order as resource2String. When the bundled resource is absent, null
	 * is returned.
	 */
	static InputStream resource2Stream(String name) throws FileNotFoundException {
		File f = new File("config" + name);
		if (f.exists())
			return new FileInputStream(f);
		else
			return Main.class.getResourceAsStream(name);
	}

	/**
	 * Unlike colorize, only direct children are touched. Text inputs get a white background, and
	 * labels are coloured only when labelsToo is set; all other components are left unchanged.
	 */
	static void colorizeSimple(Container panel, Color fg, Color bg, boolean labelsToo) {
		Component[] cs = panel.getComponents();
		for (Component c : cs) {
			if (c instanceof JButton) {
				_colorize( fg, c);
			} else {
				if (c instanceof JTextArea || c instanceof JTextField) {
					c.setForeground(fg);
					c.setBackground(Color.white);
				} else if (c instanceof JCheckBox) {
					c.setForeground(fg);
					c.setBackground(bg);
				} else if (c instanceof JLabel && labelsToo) {
					c.setForeground(fg);
					c.setBackground(bg);
				}
			}
		}
	}

	/**
	 * Stores the lookup key under the "i18n" client property next to the translated text, so the
	 * key stays available from the component.
	 */
	static JLabel i18nLabel(String i18nKey) {
		JLabel lbl = new JLabel(Main.i18n.getProperty(i18nKey));
		lbl.putClientProperty("i18n", i18nKey);
		return lbl;
	}

	static JCheckBox i18nJCheckBox(String i18nKey) {
		JCheckBox box = new JCheckBox(Main.i18n.getProperty(i18nKey));
		box.putClientProperty("i18n", i18nKey);
		return box;
	}

	static JRadioButton i18nJRadioButton(String i18nKey) {
		JRadioButton box = new JRadioButton(Main.i18n.getProperty(i18nKey));
		box.putClientProperty("i18n", i18nKey);
		return box;
	}

	/**
	 * With a null actioncmd, Swing's default applies and the action command is the button's text.
	 */
	static JButton i18nButton(String i18nKey, String actioncmd) {
		JButton btn = new JButton(Main.i18n.getProperty(i18nKey));
		btn.putClientProperty("i18n", i18nKey);
		if (actioncmd != null)
			btn.setActionCommand(actioncmd);
		return btn;
	}

}
