/*
 * Shows video from a GStreamer playbin inside a Swing component. The appsink's callbacks copy each
 * decoded frame into a shared BufferedImage while holding bufferLock, then ask the Swing thread to
 * paint it at once. Painting scales and rotates the frame, on Linux and Windows through a cached
 * VolatileImage that a timer frees once frames stop arriving, and draws a fading slide, a marquee
 * and a banner on top. Bus handlers record the pipeline state and gather stream tags into
 * mediaInfo; playVideo clears that map while it switches media, so frames are dropped until the
 * pipeline plays or pauses. Mouse clicks toggle playback or maximise the frame, dragging scrubs
 * and the wheel sets volume.
 */
package org.et.mmplayer.gstreamer;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.VolatileImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.et.mmplayer.Bingford;
import org.et.mmplayer.Controller;
import org.et.mmplayer.Editor;
import org.et.mmplayer.Logger;
import org.et.mmplayer.Main;
import org.freedesktop.gstreamer.Buffer;
import org.freedesktop.gstreamer.Bus;
import org.freedesktop.gstreamer.Caps;
import org.freedesktop.gstreamer.Element;
import org.freedesktop.gstreamer.ElementFactory;
import org.freedesktop.gstreamer.FlowReturn;
import org.freedesktop.gstreamer.Sample;
import org.freedesktop.gstreamer.SeekFlags;
import org.freedesktop.gstreamer.State;
import org.freedesktop.gstreamer.StateChangeReturn;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.elements.AppSink;

public class PlayerWidget extends JComponent implements MouseWheelListener {
    /**
     * Frame pixels written by the sink thread and read by painting; it is replaced only in
     * getBufferedImage, with bufferLock held.
     */
    private BufferedImage currentImage = null;
    /**
     * Guards currentImage and updatePending between the sink thread and the Swing paint thread.
     */
    private final Lock bufferLock = new ReentrantLock();
    private final AppSink videosink;
    private RenderComponent renderComponent = new RenderComponent();
    private Timer resourceTimer;
    private VolatileImage volatileImage;
    /**
     * Set by each render and cleared by each resourceTimer tick, so a tick that finds it false
     * knows no frame was painted for a whole period.
     */
    private boolean frameRendered = false;
    /**
     * True from when a frame is copied until a painter takes it; while it is set, the sink drops
     * new non-preroll frames.
     */
    private volatile boolean updatePending = false;
    private final boolean useVolatile;

    private GStreamerPlayer playbin;

    /**
     * Tag name to comma-joined values; null while playVideo is switching media, which the sink
     * uses to drop frames.
     */
    private Map<String, String> mediaInfo = new HashMap<>();
    public static final Object mediaInfoMutex = new Object();

    private String marqueeText;
    private Color marqueeColor;
    private final Color marqueeBgColor = new Color(64, 64, 64, 200);
    private long startMarquee;
    private int marqueeTimeout;
    private Font marqueeFont;
    private final JTextPane panSlide;
    private long slideFadems;
    private Logger log;

    public PlayerWidget() {
        this(new AppSink("GstVideoComponent"));
    }

    public PlayerWidget(AppSink appsink) {
        log = Logger.get("Player");
        videosink = appsink;

        this.videosink.set("emit-signals", true);
        AppSinkListener listener = new AppSinkListener();
        this.videosink.connect((AppSink.NEW_SAMPLE) listener);
        this.videosink.connect((AppSink.NEW_PREROLL) listener);

        // With native little-endian order, BGRx bytes read as an int give 0x..RRGGBB, the layout
        // TYPE_INT_RGB expects, so pixels can be copied without conversion.
        StringBuilder caps = new StringBuilder("video/x-raw,pixel-aspect-ratio=1/1,");
        // JNA creates ByteBuffer using native byte order, set pixel format according to that.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            caps.append("format=BGRx");
        } else {
            caps.append("format=xRGB");
        }
        Caps c = new Caps(caps.toString());
        videosink.setCaps(c);

        // On Linux and Windows frames are rendered through GPU resident VolatileImages,
        // which may be invalidated by system events
        useVolatile = Bingford.isLinux() || Bingford.isWindows();

        // Every 250 ms: if nothing was painted since the last tick, the GPU image is released and
        // the timer stops; render restarts it on the next frame.
        ActionListener resourceReaper = e -> {
            if (!frameRendered) {
                if (volatileImage != null) {
                    volatileImage.flush();
                    volatileImage = null;
                }
                resourceTimer.stop();
            }
            frameRendered = false;
        };
        resourceTimer = new Timer(250, resourceReaper);

        setLayout(new BorderLayout());
        add(renderComponent, BorderLayout.CENTER);
        playbin = new GStreamerPlayer("playbin");
        playbin.setVideoSink(videosink);
        // A level element is set as the playbin audio filter, so audio passes through it.
        final Element level = ElementFactory.make("level", "level");
        playbin.set("audio-filter", level);

        final Bus bus = playbin.getBus();
        bus.connect((Bus.EOS) sc -> log.info("BUS Reached end of stream"));
        bus.connect((Bus.ERROR) (source, code, message) -> {
            ErrorMessage errmsg = new ErrorMessage();
            errmsg.code = code;
            errmsg.msg = message;
            playbin.addErrorMessage(errmsg);
            log.info("BUS msg: ERROR " + code + " - " + message);
        });
        // Keeps currentState in step with the pipeline; isStateNULL and the sink's frame filter
        // read it.
        bus.connect((source, old, current, pending) -> currentState = current);

        // Rebuilds mediaInfo if playVideo cleared it, so the first tag message after a switch lets
        // frames through again.
        bus.connect((Bus.TAG) (bus1, tagList) -> {
            try {
                synchronized (mediaInfoMutex) {
                    if (mediaInfo == null) mediaInfo = new HashMap<>();
                    for (String tagName : tagList.getTagNames()) {
                        StringBuilder vstr = new StringBuilder();
                        boolean first = true;
                        // Several values of one tag are joined with commas, e.g. two values "a"
                        // and "b" become "a,b".
                        for (Object val : tagList.getValues(tagName)) {
                            if (!first) {
                                vstr.append(",");
                            }
                            first = false;
                            vstr.append(val.toString());
                        }
                        mediaInfo.put(tagName, vstr.toString());
                    }

                    // put defaults for tags which must be shown
                    final String[] mandatoryTags = {"container-format", "video-codec", "audio-codec"};
                    // These tags are filled with "---" when a stream lacks them, so the labels
                    // never show "null".
                    for (String tag2check : mandatoryTags) {
                        mediaInfo.putIfAbsent(tag2check, "---");
                    }

                    SwingUtilities.invokeLater(() -> {
                        synchronized (mediaInfoMutex) {
                            // The map may have been cleared again before this runs on the Swing
                            // thread.
                            if (mediaInfo == null) return;
                            Main.editor.lblVideoInfo.setText(mediaInfo.get("container-format") + " : " + mediaInfo.get("video-codec"));
                            Main.editor.lblAudioInfo.setText(mediaInfo.get("audio-codec"));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Every bus message is logged, but only when TRACE output is not muted.
        bus.connect((Bus.MESSAGE) (bus1, message) -> {
            if (!log.getLevel().isMute(Logger.LVL.TRACE))
                log.info("BUS msg: " + message.getType() + " " + message.getStructure().toString());
        });

        panSlide = new JTextPane();
        panSlide.setVisible(true);
        panSlide.setOpaque(true);
        panSlide.setBackground(Color.black);
        panSlide.setContentType("text/html");

        addMouseWheelListener(this);

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Shift-click maximises the frame; Ctrl or Meta clicks are ignored; a plain click
                // toggles playback on a new thread so pipeline state changes do not block the
                // Swing thread.
                if (e.isShiftDown()) {
                    SwingUtilities.invokeLater(() -> {
                        toggleFullScreen();
                        Main.frame.requestFocus();
                    });
                } else {
                    if (e.isControlDown() || e.isMetaDown()) return;
                    if (Main.data.getCurrentVideo() == null) return;
                    new Thread(() -> {
                        togglePlayPause();
                        Main.frame.requestFocus();
                    }).start();
                }
                e.consume();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragMousePos = -1;
            }

        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (Main.data.getCurrentVideo() == null) return;
                // The first drag event only records the start point, the time and the frame rate;
                // later events seek relative to them.
                if (dragMousePos == -1) {
                    fps = Math.max(3, (long) playbin.getVideoSinkFrameRate());
                    dragMousePos = e.getXOnScreen();
                    dragTime = playbin.queryPosition(TimeUnit.MILLISECONDS);
                } else {
                    // Each pixel moves 25/fps ms, e.g. at 25 fps a 100 px drag moves 100 ms from
                    // dragTime; fps is at least 3, so this never divides by zero.
                    long t = dragTime + 25 * (e.getXOnScreen() - dragMousePos) / fps;
                    if (t < 0) t = 0;
                    long dur = playbin.queryDuration(TimeUnit.MILLISECONDS);
                    // A time past the end is clamped to one millisecond before the duration.
                    if (t > dur) t = dur - 1;
                    log.trace("mouseDragged t:" + t);
                    playbin.setTime(t, SeekFlags.FLUSH);
                    Main.controls.updateBar(t, true);
                    repaint();
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
            }
        });
    }

    private int dragMousePos = -1;
    private long dragTime = -1, fps = 1;

    public boolean isStateNULL() {
        return currentState == State.NULL;
    }

    State getCurrentState() {
        return currentState;
    }

    public synchronized void playVideo(String video) {
        // Runs one at a time; a run for a video that is no longer current leaves the player to the
        // run of the current one.
        if (video != null && !video.equals(Main.data.getCurrentVideo())) return;
        synchronized (mediaInfoMutex) {
            mediaInfo = null;
        }
        // A null video only clears mediaInfo and shows the base status text, without stopping the
        // player.
        if (video == null) {
            SwingUtilities.invokeLater(() -> Main.ctrl.visualizeSavedStatus("Goldfinder " + Main.getBuildId()));
            return;
        }
        playbin.lookupFirstStopBookmark();
        log.info("stopping player " + getCurrentState());
        // The old pipeline is stopped before the new URI is set.
        playbin.stop();

        log.info("Preparing for media " + new File(video).toURI());
        try {
            // Failures here are only logged; play() below still runs and reports its own result.
            playbin.setURI(new File(video).toURI());
            playbin.ready();
        } catch (Throwable t) {
            log.err("Error while preparing media " + video);
            log.err(t);
        }
        log.info("Media prepared");

        // Gives the pipeline time to settle in READY before play() is called.
        Bingford.sleep(500);

        {
            log.info("playvideo before playing");
            setRotation(Main.data.getRotation(video));
            // Rotation saved for this video is applied before playback, so the first frame is
            // drawn turned.
            StateChangeReturn s = playbin.play();
            log.info("playvideo " + s);
            if (s.equals(StateChangeReturn.FAILURE)) {
                // Error messages are scanned in order; the first with code 3, 9 or 12 shows its
                // own dialog on a new thread and ends the method, any other code is only logged
                // and the generic failure dialog follows.
                List<ErrorMessage> errors = playbin.getErrorMessages();
                for (ErrorMessage msg : errors) {
                    if (msg.code == 3) {
                        new Thread(() -> {
                            Bingford.message(Main.i18n.getProperty("error.playVideoNotFound.title"),
                                    String.format(Main.i18n.getProperty("error.playVideoNotFound.text"), video),
                                    Editor.colFgVideos, Editor.colBgVideos);
                            // For the code 3 case the remap command runs after the dialog.
                            Main.ctrl.performCommand("remap video");
                            Main.frame.requestFocus();
                        }).start();
                        return; // video file not found
                    }
                    if (msg.code == 9) {
                        new Thread(() -> {
                            playbin.stop();
                            Bingford.message(Main.i18n.getProperty("error.playVideoNotPlayable.title"),
                                    String.format(Main.i18n.getProperty("error.playVideoNotPlayable.text"), video),
                                    Editor.colFgVideos, Editor.colBgVideos);
                            Main.frame.requestFocus();
                        }).start();
                        return; // Video unplayable
                    }
                    if (msg.code == 12) {
                        new Thread(() -> {
                            playbin.stop();
                            Bingford.message(Main.i18n.getProperty("error.playVideoNotPlayable.title"),
                                    String.format(Main.i18n.getProperty("error.playVideoGSTPluginMissing.text"), video),
                                    Editor.colFgVideos, Editor.colBgVideos);
                            Main.frame.requestFocus();
                        }).start();
                        return; // GStreamer plugin missing
                    }
                    log.warn("Unable to play video " + msg.code + " - " + msg.msg);
                }
                Bingford.message(Main.i18n.getProperty("error.playVideoFailed.title"),
                        String.format(Main.i18n.getProperty("error.playVideoFailed.text"), video),
                        Editor.colFgVideos, Editor.colBgVideos);
                Main.frame.requestFocus();
            } else {
                SwingUtilities.invokeLater(() -> Main.ctrl.visualizeSavedStatus("Goldfinder " + Main.getBuildId() + " >> " + video));
            }
        }
    }

    public GStreamerPlayer getMediaPlayer() {
        return playbin;
    }

    public void togglePlayPause() {
        try {
            if (playbin.isPlaying()) {
                playbin.pause();
            } else {
                playbin.play();
            }
        } catch (Throwable t) {
            log.err("Error while toggling play/pause");
            log.err(t);
        }
    }

    private class AppSinkListener implements AppSink.NEW_SAMPLE, AppSink.NEW_PREROLL {
        /**
         * Runs on the GStreamer streaming thread and never waits: if a painter holds the lock, the
         * frame is dropped.
         */
        void rgbFrame(boolean isPrerollFrame, int width, int height, IntBuffer rgb) {
            if (!bufferLock.tryLock()) {
                return;
            }
            // A normal frame is also dropped while the previous one is unpainted; preroll frames
            // always overwrite it, so the paused picture is kept.
            if (updatePending && !isPrerollFrame) {
                bufferLock.unlock();
                return;
            }
            try {
                // Copy the frame's pixels directly into the backing int array of the image.
                BufferedImage renderImage = getBufferedImage(width, height);
                int[] pixels = ((DataBufferInt) renderImage.getRaster().getDataBuffer()).getData();
                // Copies width*height ints, one per pixel, which assumes rows carry no padding
                // beyond width.
                rgb.get(pixels, 0, (width * height));
                updatePending = true;
            } finally {
                bufferLock.unlock();
            }
            // Called after the lock is released, because update posts to the Swing thread, and
            // painting takes the same lock.
            update(currentImage.getWidth(), currentImage.getHeight());
        }

        @Override
        public FlowReturn newSample(AppSink elem) {
            return copyBufferFromSample(elem.pullSample(), elem, false);
        }

        @Override
        public FlowReturn newPreroll(AppSink elem) {
            return copyBufferFromSample(elem.pullPreroll(), elem, true);
        }

        private FlowReturn copyBufferFromSample(Sample sample, AppSink elem, boolean isPrerollFrame) {
            // No frame is copied while media is being switched (mediaInfo null) unless the
            // pipeline is already playing or paused. mediaInfo is read once, as playVideo may
            // clear it meanwhile.
            Map<String, String> mediaInfo = PlayerWidget.this.mediaInfo;
            if (mediaInfo == null // mediaInfo is cleared while new media is being prepared
                    && (currentState != State.PLAYING)
                    && (currentState != State.PAUSED)
            ) {
                sample.dispose();
                return FlowReturn.OK; // do not waste time here when there should be no video outputted
            } else if (mediaInfo != null && mediaInfo.isEmpty()) {
                sample.dispose();
                return FlowReturn.OK;
            }
            final Buffer buffer = sample.getBuffer();
            ByteBuffer bb = buffer.map(false);
            // The frame is copied only when the buffer could be mapped; the sample is disposed on
            // every path.
            if (bb != null) {
                // Width and height come from the sample's first caps structure, so a size change
                // mid-stream reallocates currentImage.
                Structure capsStruct = sample.getCaps().getStructure(0);
                int w = capsStruct.getInteger("width");
                int h = capsStruct.getInteger("height");
                rgbFrame(isPrerollFrame, w, h, bb.asIntBuffer());
                buffer.unmap();
            }
            // releases the sample
            sample.dispose();

            return FlowReturn.OK;
        }
    }

    public void addController(Controller ctrl) {
        this.addKeyListener(ctrl);
    }

    public void showMarquee(String text, Color fg, int timeout) {
        marqueeText = text;
        marqueeColor = fg;
        startMarquee = System.currentTimeMillis();
        marqueeTimeout = timeout;
        // Font is set here and also used by the licence banner, so the banner uses whatever font
        // the last marquee set.
        marqueeFont = new Font("Arial", Font.ITALIC, 20);
        repaint(100);
    }

    public void showSlide(String html) {
        // The html must contain "</style>": the CSS is spliced in just before it, and without it
        // substring(0, -1) throws.
        int cssidx = html.indexOf("</style>");
        Dimension rd = renderComponent.getSize();
        String css;
        try {
            // HEIGHT in the stylesheet becomes two thirds of the render height, e.g. 600 px gives
            // 400.
            css = Bingford.resource2String("/html/slide-prese.css").replace("HEIGHT", String.valueOf((rd.height * 2) / 3));
        } catch (IOException e) {
            css = "";
        }

        html = html.substring(0, cssidx) + css + html.substring(cssidx);
        panSlide.setVisible(true);
        panSlide.setLocation(0, 0);

        panSlide.setSize(rd);
        panSlide.setText(html);

        // Starts the 1500 ms fade-in that RenderComponent measures from this time.
        slideFadems = System.currentTimeMillis();
        repaint();
    }

    public void closeSlide() {
        if (!panSlide.isVisible()) return;
        panSlide.setVisible(false);
        repaint(100);
    }

    public void setRotation(int rot) {
        rotation = rot;
        Main.data.setRotation(Main.data.getCurrentVideo(), rotation);
    }

    public void rotate(int delta) {
        rotation += delta;
        // Rotation is kept in quarter turns 0 to 3; floorMod wraps negatives, e.g. 0 + -1 gives 3.
        rotation = Math.floorMod(rotation, 4);
        Main.data.setRotation(Main.data.getCurrentVideo(), rotation);
    }

    private double videoRate = 1.0;

    public void setRate(double rate) {
        // The rate is stored, then the player seeks to its current time.
        videoRate = rate;
        Main.player.playbin.setTime(playbin.getTime());
    }

    public double getRate() {
        return videoRate;
    }

    String getVideoSize() {
        Dimension d = playbin.getVideoSize();
        return d.width + "x" + d.height;
    }

    public BufferedImage getSnapshot() {
        int w = currentImage.getWidth(), h = currentImage.getHeight();
        // Odd quarter turns swap width and height, so a 1920x1080 frame at rotation 1 gives a
        // 1080x1920 snapshot.
        if (rotation % 2 != 0) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        renderRotatedImage(b.createGraphics(), currentImage, w, h, currentImage.getWidth(), currentImage.getHeight());
        return b;
    }

    public void toggleFullScreen() {
        Main.frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    public void black() {
        repaint(200);
    }

    public Element getElement() {
        return videosink;
    }

    @Override
    public boolean isLightweight() {
        return true;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            // One scroll unit changes volume by 0.01, e.g. 3 units down lowers it by 0.03; the
            // result is clamped to 0..1.
            double vol = playbin.getVolume() - e.getUnitsToScroll() / 100.0;
            if (vol < 0.0) vol = 0.0;
            if (vol > 1.0) vol = 1.0;
            playbin.setVolume(vol);
            Main.controls.updateVolume();
            e.consume();
        }
    }

    private class RenderComponent extends JComponent {
        private static final long serialVersionUID = -4736605073704494268L;
        private final long slideFadeTimeoutms = 1500;

        @Override
        protected void paintComponent(Graphics g) {
            int width = getWidth();
            int height = getHeight();

            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            // With no current video only a grey fill and, if unlicensed, the banner are drawn.
            if (Main.data.getCurrentVideo() == null) {
                g2d.setColor(Color.darkGray);
                g2d.fillRect(0, 0, width, height);
                if (!Main.licensed) {
                    showNoLicenseBanner(g2d);
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                }
                g2d.dispose();
                return;
            }
            long deltaFade = System.currentTimeMillis() - slideFadems;
            // Once the fade has finished, the slide covers the whole area and the video is not
            // drawn at all; during the fade the video is drawn first and the slide over it.
            if (panSlide.isVisible() && deltaFade >= slideFadeTimeoutms) {
                drawSlide(g2d, deltaFade);
            } else {
                g2d.setColor(Color.darkGray);
                g2d.fillRect(0, 0, getWidth(), getHeight());
                if (currentImage != null) render(g2d, width, height);

                if (panSlide.isVisible() && deltaFade < slideFadeTimeoutms) {
                    drawSlide(g2d, deltaFade);
                }
            }
            drawMarquee(g2d);
            if (!Main.licensed) showNoLicenseBanner(g2d);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.dispose();
        }

        private void drawSlide(Graphics2D g2d, long deltaFade) {
            g2d.setColor(Color.black);
            if (deltaFade < slideFadeTimeoutms) {
                // Alpha rises with elapsed time, e.g. 750 ms into the 1500 ms fade gives 0.5.
                g2d.setComposite(AlphaComposite.SrcOver.derive((float) deltaFade / slideFadeTimeoutms));
            }
            g2d.fillRect(0, 0, getWidth(), getHeight());
            panSlide.paint(g2d);
            if (deltaFade < slideFadeTimeoutms) {
                // Repaints every 50 ms while fading for a smooth ramp, then every 500 ms to keep
                // the slide shown.
                repaint(50);
            } else {
                repaint(500);
            }
        }

        private void drawMarquee(Graphics2D g2d) {
            // The marquee stays for marqueeTimeout ms after showMarquee; the first paint after
            // that clears marqueeText.
            if ((marqueeText != null) && (startMarquee + marqueeTimeout > System.currentTimeMillis())) {
                int padding = 10, paddingboth = padding * 2;
                float xpos = padding * 2, ypos = getHeight() - padding * 4;
                GlyphVector gv = marqueeFont.createGlyphVector(g2d.getFontRenderContext(), marqueeText);
                // The text outline is placed at x 20 with its top 40 px above the bottom edge; the
                // box around it is grown by 10 px on each side.
                Shape textShape = gv.getOutline(padding * 2,
                        ypos + g2d.getFontMetrics(marqueeFont).getAscent()
                );
                Rectangle bounds = textShape.getBounds();
                bounds.x -= padding;
                bounds.y -= padding;
                bounds.width += paddingboth;
                bounds.height += paddingboth;
                g2d.setColor(marqueeBgColor);
                g2d.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, padding, padding);
                g2d.setColor(marqueeColor);
                g2d.fill(textShape);
                g2d.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, padding, padding);
                // Keeps painting while the marquee is shown, so it disappears close to its timeout
                // without another trigger.
                repaint(300);
            } else {
                marqueeText = null;
            }
        }

        private void showNoLicenseBanner(Graphics2D g2) {
            g2.setColor(Editor.colFgReview);
            g2.setFont(marqueeFont);
            g2.drawString("Nicht LIZENZIERT! Bitte erwerben Sie eine Lizenz auf https://shop.example/license", 20, 40);
        }

        public boolean isOpaque() {
            return PlayerWidget.this.isOpaque();
        }

        @Override
        public boolean isLightweight() {
            return true;
        }
    }

    private void renderVolatileImage(BufferedImage bufferedImage) {
        // Copies the frame into GPU memory, recreating the volatile image when the size differs or
        // it no longer fits the device, and repeats if its contents were lost while drawing.
        do {
            int w = bufferedImage.getWidth();
            int h = bufferedImage.getHeight();
            GraphicsConfiguration gc = getGraphicsConfiguration();
            if (volatileImage == null ||
                    volatileImage.getWidth() != w ||
                    volatileImage.getHeight() != h ||
                    volatileImage.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE
            ) {
                if (volatileImage != null) {
                    volatileImage.flush();
                }
                volatileImage = gc.createCompatibleVolatileImage(w, h);
                volatileImage.setAccelerationPriority(1.0f);
            }
            Graphics2D g = volatileImage.createGraphics();
            g.drawImage(bufferedImage, 0, 0, null);
            g.dispose();
        } while (volatileImage.contentsLost());
    }

    private void volatileRender(Graphics g, final int w, final int h) {
        do {
            // The GPU copy is refreshed only for a new frame, a missing image or one that fails
            // validation; otherwise the cached copy is drawn again.
            if (updatePending ||
                    volatileImage == null ||
                    this.volatileImage.validate(this.getGraphicsConfiguration()) != VolatileImage.IMAGE_OK
            ) {
                bufferLock.lock();
                try {
                    // Clearing updatePending under the lock lets the sink deliver the next frame.
                    updatePending = false;
                    renderVolatileImage(currentImage);
                } finally {
                    bufferLock.unlock();
                }
            }
            // The outer loop redraws if the volatile contents were lost during this draw.
            renderRotatedImage(g, volatileImage, w, h, volatileImage.getWidth(), volatileImage.getHeight()
            );
        } while (volatileImage.contentsLost());
    }

    private void heapRender(Graphics g, final int w, final int h) {
        bufferLock.lock();
        try {
            // The heap path draws currentImage directly, so it only has to mark the frame as
            // taken.
            updatePending = false;
        } finally {
            bufferLock.unlock();
        }
        renderRotatedImage(g, currentImage, w, h, currentImage.getWidth(), currentImage.getHeight());
    }

    private void renderRotatedImage(Graphics g, Image img, int w, int h, int iw, int ih) {
        // Unrotated frames are fitted into the area and centred, e.g. 1920x1080 into 800x600 gives
        // 800x450 at y 75.
        if (rotation == 0) {
            double aspect = ((double) iw) / ih;
            int scaledHeight = (int) (w / aspect), x, y, scaledWidth;
            if (scaledHeight < h) {
                y = (h - scaledHeight) / 2;
                x = 0;
                scaledWidth = w;
            } else {
                scaledWidth = (int) (h * aspect);
                x = (w - scaledWidth) / 2;
                y = 0;
                scaledHeight = h;
            }
            g.drawImage(img, x, y, scaledWidth, scaledHeight, null);
            return;
        }

        double factor;
        AffineTransform affCombined = new AffineTransform();

        factor = 1 / Math.max((double) iw / w, (double) ih / h);
        // For quarter turns the fit uses swapped image sides, e.g. 1920x1080 at rotation 1 into
        // 800x600 gives factor 1/max(1.35, 3.2) = 0.3125.
        if (rotation % 2 != 0) factor = 1 / Math.max((double) ih / w, (double) iw / h);
        // Transforms apply right to left: scale, centre the scaled image in the area, then rotate
        // about the area's centre; the example above becomes 600x337 centred, then turned upright.
        AffineTransform affRotate = AffineTransform.getQuadrantRotateInstance(rotation, w / 2d, h / 2d);
        affCombined.concatenate(affRotate);
        int w1 = (int) Math.floor(iw * factor);
        int h1 = (int) Math.floor(ih * factor);
        AffineTransform affScale = AffineTransform.getScaleInstance(factor, factor);
        AffineTransform affTranslate = AffineTransform.getTranslateInstance((w - w1) / 2d, (h - h1) / 2d);
        affCombined.concatenate(affTranslate);
        affCombined.concatenate(affScale);
        ((Graphics2D) g).drawImage(img, affCombined, null);
    }

    private void render(Graphics g, final int w, final int h) {

        if (useVolatile) {
            volatileRender(g, w, h);
        } else {
            heapRender(g, w, h);
        }

        // Marks that a frame was painted for resourceTimer and starts the timer if a tick had
        // stopped it.
        if (!frameRendered) {
            frameRendered = true;

            if (!resourceTimer.isRunning()) {
                resourceTimer.restart();
            }
        }
    }

    private int imgWidth = 0, imgHeight = 0;

    private void update(int width, int height) {
        // Runs on the Swing thread; paintImmediately paints at once instead of queuing a repaint,
        // so each frame is shown before the next is accepted.
        SwingUtilities.invokeLater(() -> {
            if (width != imgWidth || height != imgHeight) {
                imgWidth = width;
                imgHeight = height;
            }
            if (renderComponent.isVisible()) {
                renderComponent.paintImmediately(0, 0, renderComponent.getWidth(), renderComponent.getHeight());
            }
        });
    }

    private BufferedImage getBufferedImage(int width, int height) {

        // lock must be held when calling this method
        if (currentImage != null && currentImage.getWidth() == width && currentImage.getHeight() == height) {
            return currentImage;
        }

        if (currentImage != null) {
            currentImage.flush();
        }

        currentImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Priority 0 asks Java2D not to cache this image in video memory, as its pixels change
        // each frame.
        currentImage.setAccelerationPriority(0f);
        return currentImage;
    }

    private int rotation = 0;
    private State currentState;
}
