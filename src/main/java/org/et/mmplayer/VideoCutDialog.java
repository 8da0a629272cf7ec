/*
 * Modal dialog in which the user marks which spans of the current video, between its bookmarks,
 * are deleted before a cut. The constructor seeds one delete flag per span. The overridden
 * progress bar paints a red bar for each deleted span and a numbered line for each bookmark, and a
 * click on the bar toggles the flag of the span under the pointer. Hovering shows the time under
 * the pointer in a label. The OK button passes the dialog, and through it the flags, to a
 * VideoCutThread, starts it and hides the dialog; Cancel and Escape only hide it.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicProgressBarUI;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog is modal to the main frame, so the constructor returns only after the layout is built
 * and packed, and showing it blocks until OK, Cancel or Escape hides it.
 */
public class VideoCutDialog extends JDialog {

    /**
     * Shows the hovered position while the pointer moves over the bar, and is reset to zero when
     * the pointer leaves.
     */
    private final JLabel        curTime;
    /**
     * Its maximum is the current video length in milliseconds, so bar x coordinates map linearly
     * onto milliseconds.
     */
    private final JProgressBar  barTime;

    private final Font          fntBmkIndex = new Font("Arial", Font.PLAIN, 12);

    /**
     * Stays -1 while the pointer is not hovering; paint also resets it after one second without
     * movement.
     */
    private int                 mousePos          = -1;
    private long                mouseMovems       = -1;

    /**
     * One flag per span, with bookmarks+1 entries: index i is the span before bookmark i and the
     * last index is the span after the last bookmark. The flags are read directly by
     * VideoCutThread.
     */
    boolean[]                   deleteSegments;
    /**
     * Read once at construction; the click handler uses this list, while paint fetches the list
     * again on each call.
     */
    private List<Bookmark>      bmks = Main.data.getBookmarks();

    VideoCutDialog() {
        super(Main.frame, Main.i18n.getProperty("videoCut.title"), true);
        setResizable(false);
        // The first and last spans start as deleted and each inner span takes the skip2Next flag
        // of the bookmark before it. With no bookmarks the array has a single entry, which is set
        // to true.
        this.deleteSegments = new boolean[bmks.size() + 1];
        deleteSegments[0] = true;
        for (int i = 0; i < bmks.size(); i++) {
            deleteSegments[i + 1] = bmks.get(i).skip2Next;
        }
        deleteSegments[bmks.size()] = true;
        final JPanel p = new JPanel();
        p.setBackground(Editor.colBgVideos);
        p.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
        p.setLayout(new MigLayout("", "[][grow, center][]"));
        final JLabel text = new JLabel(Main.i18n.getProperty("videoCut.text.explanation"));
        p.add(text, "grow, span, wrap 10px");
        curTime = new JLabel("00:00:00.000");
        p.add(curTime, "gapright 20px");
        // The length is cast to int, which limits the bar to about 24 days of milliseconds.
        int millis = (int) Main.data.currentLength;
        barTime = new JProgressBar(0, millis) {
            @Override
            public Dimension getMinimumSize() {
                Dimension d = super.getMinimumSize();
                // A fixed height of 37 pixels leaves room for the bookmark numbers in the upper
                // half and the delete bars in the lower half.
                d.height = 37;
                return d;
            }

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                final String video = Main.data.getCurrentVideo();

                if (Bingford.isMac()) {
                    g.setColor(Color.darkGray);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                if (video != null) {
                    final Graphics2D g2 = (Graphics2D) g;
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    final List<Bookmark> bmks = Main.data.getBookmarks();
                    int x0 = 0;
                    for (int i = 0; i < bmks.size(); i++) {
                        final Bookmark bm = bmks.get(i);
                        // A deleted span stops 1000 ms before its bookmark and the next starts
                        // 1000 ms after it, so the second around each bookmark is not painted. For
                        // example, with width 500, maximum 100000 and a bookmark at 21000, x1 is
                        // 100 and the next x0 is 110.
                        int x1 = (int) (this.getWidth() * ((bm.position - 1000.0) / this.getMaximum()));
                        if (x1 < 0)
                            x1 = 0;
                        if (deleteSegments[i]) {
                            g.setColor(Color.red);
                            g.fillRect(x0, getHeight() / 2, x1 - x0, getHeight() / 2 - 1);
                        }
                        x0 = (int) (this.getWidth() * ((bm.position + 1000.0) / this.getMaximum()));
                    }
                    // The span after the last bookmark runs to the right edge of the bar.
                    if (deleteSegments[bmks.size()]) {
                        g.setColor(Color.red);
                        g.fillRect(x0, getHeight() / 2, getWidth() - x0, getHeight() / 2 - 1);
                    }
                    for (int i = 0; i < bmks.size(); i++) {
                        final Bookmark bm = bmks.get(i);
                        // The colour shows the bookmark kind: skip2Next takes precedence over
                        // stop, and any other bookmark gets the plain bookmark colour.
                        if (bm.skip2Next) {
                            g.setColor(Editor.colFgVideos);
                        } else if (bm.stop) {
                            g.setColor(Editor.mmColor);
                        } else {
                            g.setColor(Editor.colFgBookmarks);
                        }
                        final int x = (int) (getWidth() * ((double) bm.position / this.getMaximum()));
                        g.drawLine(x, 0, x, getHeight());
                        g.setFont(fntBmkIndex);
                        // Numbers are 1-based and drawn just right of the line, in the upper half
                        // of the bar.
                        g.drawString(String.valueOf(i + 1), x + 2, getHeight() / 2 - 7);
                    }
                    if (mousePos != -1) {
                        if (mouseMovems + 1000 < System.currentTimeMillis()) {
                            // remove custom status when mouse not moved for 1 seconds
                            mousePos = -1;
                        }
                    }
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                }
            }
        };

        barTime.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                final String video = Main.data.getCurrentVideo();
                if (video != null) {
                    // Converts the pointer x into milliseconds and shows it with the same
                    // formatter as the length label.
                    mousePos = VideoCutDialog.this.getPositionFromMouseCoord(e);
                    mouseMovems = System.currentTimeMillis();
                    curTime.setText(Bingford.sec2Time(mousePos));
                }
            }
        });

        barTime.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // This local shadows the hover field. The click toggles the span before the first
                // bookmark whose position lies beyond the click: with bookmarks at 10000 and
                // 30000, a click at 20000 toggles index 1 and a click at 40000 falls through to
                // the last index.
                final int mousePos = getPositionFromMouseCoord(e);
                for (int i = 0; i < bmks.size(); i++) {
                    if (mousePos < bmks.get(i).position) {
                        deleteSegments[i] = !deleteSegments[i];
                        repaint(100);
                        return;
                    }
                }
                deleteSegments[bmks.size()] = !deleteSegments[bmks.size()];
                repaint(100);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (mousePos != -1) {
                    mousePos = -1;
                    curTime.setText("00:00:00.000");
                }
            }
        });

        barTime.setBackground(Color.darkGray);
        barTime.setForeground(Color.white);
        barTime.setStringPainted(false);
        // The custom UI fixes the selection foreground at black.
        barTime.setUI(new BasicProgressBarUI() {
            @Override
            protected Color getSelectionForeground() {
                return Color.black;
            }
        });
        p.add(barTime, "grow, gapright 10px");
        final JLabel length = new JLabel(Bingford.sec2Time(millis));
        p.add(length, "wrap 20px");
        final JButton btnCancel = new JButton(Main.i18n.getProperty("btn.cancel"));
        btnCancel.addActionListener(actionEvent -> {
            setVisible(false);
        });
        final KeyAdapter escapeKA = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    btnCancel.doClick();
                    e.consume();
                }
            }
        };
        btnCancel.addKeyListener(escapeKA);
        p.add(btnCancel, "grow");
        final JLabel lblETAStatus = new JLabel("");
        lblETAStatus.setHorizontalAlignment(SwingConstants.CENTER);
        p.add(lblETAStatus, "grow, center");
        final JButton btnOK = new JButton(Main.i18n.getProperty("videoCut.title"));
        btnOK.addActionListener(actionEvent -> {
            btnOK.setEnabled(false);
            // The thread reads deleteSegments from this dialog, and the bar maximum is passed
            // multiplied by 1000.
            final VideoCutThread th = new VideoCutThread(Main.data.getCurrentVideo(), this, barTime.getMaximum() * 1000L);

            th.start();
            setVisible(false);
        });
        btnOK.addKeyListener(escapeKA);
        p.add(btnOK, "grow");

        addKeyListener(escapeKA);
        this.setContentPane(p);
        // The height allows six lines of text plus 50 pixels, plus 30 more on systems other than
        // Linux; the width matches the main frame.
        setPreferredSize(new Dimension(Main.frame.getWidth(), getFontMetrics(getFont()).getHeight() * 6 + 20 + 30 + (!Bingford.isLinux() ? 30 : 0)));
        final Point pt = Main.frame.getLocation();
        // The dialog is placed at the frame's left edge and at its vertical middle.
        pt.y += (Main.frame.getHeight() + 1) / 2;
        setLocation(pt);
        Bingford.colorizeSimple(p, Editor.colFgVideos, Editor.colBgVideos, true);

        // Font sizes are applied before pack so that the packed size fits them.
        Main.updateFontSize(this);
        pack();
    }
    /**
     * Maps the pointer x linearly onto the bar range: with width 500 and maximum 100000, x = 125
     * gives 25000.
     */
    private int getPositionFromMouseCoord(MouseEvent e) {
        final int mouseX = e.getX();
        return (int) Math.round(((double) mouseX / barTime.getWidth()) * barTime.getMaximum());
    }


}
