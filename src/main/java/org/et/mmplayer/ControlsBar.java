/*
 * A control bar for the player window with an elapsed-time label, a seek bar, a total-length
 * label, a volume icon and a volume slider. The seek bar paints a numbered marker for each
 * bookmark of the current video. Hovering over the bar shows the hovered time in magenta, and
 * clicking or dragging seeks the player. updateBar receives the playback time, then sets the bar
 * maximum from the media duration and the position on the event thread. The slider pushes volume
 * changes to the player, and updateVolume keeps the icon and slider matched to the player's
 * volume.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicProgressBarUI;

import net.miginfocom.swing.MigLayout;

public class ControlsBar extends JPanel implements ChangeListener {

    private final JProgressBar barTime;
    private final JLabel curTime;
    private final JLabel length;
    private final JSlider sldVolume;
    private final JLabel lblVolume;
    /**
     * Playback position under the mouse, in the same units as the bar maximum; -1 means no hover
     * time is being shown, and paint resets it once the hover times out.
     */
    private int mousePos = -1;
    /**
     * Time of the last mouse move in milliseconds since the epoch; paint compares it with the
     * clock to end the hover display after 1000 ms.
     */
    private long mouseMovems = -1;
    private final ImageIcon icVolume;
    private final ImageIcon icVolumeMuted;
    private final Font fntBmkIndex = new Font("Arial", Font.PLAIN, 12);

    ControlsBar() {
        MigLayout ly = new MigLayout("", "[][grow][][][]", "");
        this.setLayout(ly);
        this.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        this.setBackground(Color.darkGray);
        this.setForeground(Color.white);
        curTime = new JLabel("--:--.--");
        curTime.setBackground(Color.darkGray);
        curTime.setForeground(Color.white);
        this.add(curTime);

        // Paints the standard bar first and then draws the bookmark markers over it, so markers
        // stay visible on both the filled and the empty part.
        barTime = new JProgressBar(0, 100) {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                String video = Main.data.getCurrentVideo();
                if (video != null) {
                    Graphics2D g2 = (Graphics2D)g;
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    List<Bookmark> bmks = Main.data.getBookmarks(video);
                    for (int i=0; i<bmks.size(); i++) {
                        Bookmark bm = bmks.get(i);
                        // The first matching flag sets the colour, in this order: autoplay, then
                        // slide HTML, then stop, then the default bookmark colour.
                        if (bm.autoplay) {
                            g.setColor(Editor.colFgVideos);
                        } else if (bm.slidehtml != null) {
                            g.setColor(Color.lightGray);
                        } else if (bm.stop) {
                            g.setColor(Editor.mmColor);
                        } else {
                            g.setColor(Editor.colFgBookmarks);
                        }
                        // Maps a bookmark position to pixels, e.g. position 30000 with maximum
                        // 120000 on a 400 px bar gives x = 100; until updateBar sets the maximum,
                        // it is still the initial 100.
                        int x = (int)(getWidth() * (bm.position / (double)getMaximum()));
                        g.drawLine(x, 0, x, getHeight());
                        g.setFont(fntBmkIndex);
                        // Labels are 1-based and drawn just right of the line near the bottom
                        // edge.
                        g.drawString(String.valueOf(i+1), x+2, getHeight()-4);
                        // A small square marks bookmarks with a slide or skip-to-next; otherwise
                        // autoplay bookmarks get a small triangle at the top.
                        if (bm.slidehtml != null || bm.skip2Next) {
                            g.drawRect(x+2, 2, 5, 5);
                        } else if (bm.autoplay) {
                            Polygon p = new Polygon();
                            p.addPoint(x, 1);
                            p.addPoint(x, 6);
                            p.addPoint(x+5, 3);
                            g.drawPolygon(p);
                        }
                    }
                    // The hover timeout is checked only while painting; repaint(500) asks for
                    // another paint, so the label reverts to playback time about a second after
                    // the mouse stops, even without further events.
                    if (mousePos != -1) {
                        if (mouseMovems+1000 < System.currentTimeMillis()) {
                            // nach 1000 ms ohne Mausbewegung wieder die aktuelle Abspielzeit anzeigen
                            curTime.setForeground(Color.white);
                            String str = Bingford.sec2Time(Main.player.getMediaPlayer().getTime());
                            curTime.setText(str);
                            mousePos = -1;
                        } else {
                            String str = Bingford.sec2Time(mousePos);
                            curTime.setForeground(Color.magenta);
                            curTime.setText(str);
                            repaint(500);
                        }
                    }
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                }
            }
        };
        // One adapter serves as both the motion and the button listener of the bar.
        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                String video = Main.data.getCurrentVideo();
                if (video != null) {
                    // Mauskoordinaten in Position auf Videozeitachse umrechnen
                    mousePos = getPositionFromMouseCoord(e);
                    mouseMovems = System.currentTimeMillis();
                    repaint(200);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // The bar and label are updated at once so the click gives visible feedback before
                // the player reports the new time; the next stop bookmark is looked up for the new
                // position before seeking to it.
                int newval = getPositionFromMouseCoord(e);
                if (mousePos != -1) {
                    mousePos = -1;
                    curTime.setForeground(Color.white);
                }
                barTime.setValue(newval);
                curTime.setText(Bingford.sec2Time(newval));
                Main.player.getMediaPlayer().lookUpNextStopBmk(newval);
                Main.player.getMediaPlayer().setTime(newval);
                e.consume();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Each drag step seeks like a fresh click, so the video follows the mouse.
                mousePressed(e);
            }
        };
        barTime.addMouseMotionListener(mouseHandler);
        barTime.addMouseListener(mouseHandler);
        barTime.setBackground(Color.darkGray);
        barTime.setForeground(Color.white);
        barTime.setStringPainted(false);
        // Sets black as the text colour over the filled part of the bar.
        barTime.setUI(new javax.swing.plaf.basic.BasicProgressBarUI() {
            @Override
            protected Color getSelectionForeground() {
                return Color.black;
            }
        });
        this.add(barTime,"grow");

        length = new JLabel("--:--.--");
        length.setBackground(Color.darkGray);
        length.setForeground(Color.white);
        this.add(length);

        URL iconURL = getClass().getResource("/images/volume.png");
        icVolume = new ImageIcon(iconURL);
        iconURL = getClass().getResource("/images/volume-muted.png");
        icVolumeMuted = new ImageIcon(iconURL);
        // The starting volume is read once from the player, so the icon and slider begin in step
        // with it.
        int vol = Main.player.getMediaPlayer().getVolumePercent();
        if (vol > 0) {
            lblVolume = new JLabel(icVolume);
        } else {
            lblVolume = new JLabel(icVolumeMuted);
        }
        this.add(lblVolume);
        sldVolume = new javax.swing.JSlider(0, 100, vol);
        sldVolume.setBackground(Color.darkGray);
        sldVolume.setForeground(Color.white);
        sldVolume.addChangeListener(this);
        // Mouse-wheel events on the slider go to the player object.
        sldVolume.addMouseWheelListener(Main.player);
        this.add(sldVolume);
    }

    /**
     * A result of -1 leaves icon and slider unchanged; 0 shows the muted icon, anything above
     * shows the normal one.
     */
    public void updateVolume() {
        int vol = Main.player.getMediaPlayer().getVolumePercent();
        if (vol != -1) {
            if (vol > 0) {
                lblVolume.setIcon(icVolume);
            } else {
                lblVolume.setIcon(icVolumeMuted);
            }
            // setValue fires stateChanged, which sets the player volume and calls back here; once
            // slider and player agree, this check ends that round trip.
            if (sldVolume.getValue() != vol) {
            // Nur updaten, wenn sich was geändert hat
                sldVolume.setValue(vol);
            }
        }
    }

    private int getPositionFromMouseCoord(MouseEvent e) {
        int mouseX = e.getX();
        // Inverse of the marker mapping, e.g. x = 100 on a 400 px bar with maximum 120000 gives
        // 30000. A drag past either edge gives 0 or the maximum.
        return (int)Math.round(Math.max(0, Math.min(1, mouseX / (double)barTime.getWidth()))*barTime.getMaximum());
    }

    /**
     * Returns at once when no video is loaded or the player is in its NULL state; otherwise all
     * Swing work runs on the event thread.
     */
    public void updateBar(final long time, boolean posUpdateOnly) {
        if (Main.data.getCurrentVideo() == null) return;
        if (!Main.player.isStateNULL()) {
            SwingUtilities.invokeLater(() -> {
                boolean doUpdateMax = true;
                // With posUpdateOnly true, the maximum is rebuilt only while the length is still
                // unknown, e.g. currentLength 95000 means just the position and labels change,
                // while 0 means the duration is queried.
                if (posUpdateOnly) doUpdateMax = Main.data.currentLength <= 0;
                if (doUpdateMax) {
                    if (Main.data.currentLength <= 0) {
                        // The queried duration is cached in the shared data so later ticks skip
                        // the query; if it is still 0 or less, the bar maximum is set to that
                        // value.
                        Main.data.currentLength = Main.player.getMediaPlayer().queryDuration(TimeUnit.MILLISECONDS);
                    }
                    int millis = (int) (Main.data.currentLength);
                    barTime.setMaximum(millis);
                    length.setText(Bingford.sec2Time(millis));
                }
                // Uses the bookmark background colour while playing with a known length, and white
                // when paused, stopped or the length is unknown.
                if ((Main.data.currentLength > 0) && (Main.player.getMediaPlayer().isPlaying())) {
                    barTime.setForeground(Editor.colBgBookmarks);
                } else {
                    barTime.setForeground(Color.white);
                }
                barTime.setValue((int) time);
                barTime.repaint(100);
                curTime.setText(Bingford.sec2Time(time));
                // Called on every tick so the slider and icon follow volume changes made outside
                // the slider.
                updateVolume();
            });
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
          // Fires for every intermediate value while dragging, so the volume changes live.
          Main.player.getMediaPlayer().setVolumePercent(sldVolume.getValue());
          updateVolume();
    }

}
