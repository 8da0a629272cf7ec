/*
 * Starts the application and keeps its shared state in static fields. main sets up logging, then
 * either forwards its arguments to an instance that is already running and stops, or records them,
 * adjusts the look and feel for the platform and shows a splash window. A background thread reads
 * settings.ini, checks the license and initializes GStreamer. The event dispatch thread then
 * builds the window and its parts, removes the splash after at least two seconds and loads the
 * recorded files. Menu items send their action commands to the controller, and exit writes the
 * recent reviews and settings back before the process ends.
 */
package org.et.mmplayer;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.commons.codec.digest.DigestUtils;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.et.mmplayer.gstreamer.PlayerWidget;
import org.freedesktop.gstreamer.Gst;

public class Main {

    // screens and dialogs
    static public JFrame frame;
    /**
     * player, editor, controls, ctrl and data are assigned by the private constructor, which
     * initGUI runs once on the event dispatch thread; they are null until then.
     */
    static public PlayerWidget player;
    static public Editor editor;
    static public ControlsBar controls;
    static JDialog dlgReviewReport;
    static public Controller ctrl;
    static public Model data;
    /**
     * Set to true only by verifyLicense when the stored digest matches; initGUI reads it to decide
     * whether to show the licensed-for marquee.
     */
    static public boolean licensed = false;
    static public Properties i18n;

    /**
     * These defaults apply only until readSettings replaces all three fonts with sizes derived
     * from general.fontSize.
     */
    static public Font UIFontS = new Font("Arial", Font.PLAIN, 10);
    static public Font UIFont = new Font("Arial", Font.PLAIN, 12);
    static public Font UIFontXL = new Font("Arial", Font.PLAIN, 24);
    static Model savedData = null;
    static JSplitPane splitPane;
    /**
     * Becomes true at the end of initGUI's set-up, after the frame is shown and before the
     * command-line files are loaded.
     */
    static boolean isReady = false;
    static String licensedReviewer = null;
    static Properties settings;
    /**
     * Joined with commas into the default value of video.videoExtensions when settings.ini lacks
     * that key.
     */
    static String[] initVideoExtensions = {"avi", "mp2", "mpg2", "mpeg2", "mp4", "mpeg4",
            "m4p", "m4v", "mpg", "mpeg", "mpe", "mpv", "ogg", "mov", "vob", "mt2", "mkv", "3gp", "3gp2", "3gpp", "3gpp2",
            "wmv", "wma", "asf", "webm", "flv"};

    /**
     * The slow steps run on a separate thread so the splash, which showSplash queues to the event
     * dispatch thread, can paint meanwhile. Any throwable from the steps up to t.start() is logged
     * rather than rethrown; failures inside the started thread are not caught here.
     */
    public static void main(String[] args) {
        try {
            // logging
            initLogging();
            // Logging comes first because log stays null until initLogging assigns it, and
            // getBuildId uses log when it hits a read error.
            log.info("Starting Goldfinder " + Main.getBuildId() + "...");
            log.info("JDK " + System.getProperty("java.version"));
            log.info("Locale " + Locale.getDefault());
            log.info("Swing Locale " + JComponent.getDefaultLocale());

            // i18n
            Main.initI18N("en");   // first set for splash screen, loaded once settings.ini is evaluated

            // eventually pass arguments to running instance and terminate this one
            if (processOtherInstanceMsgsNCmdLineArgs(args))
                return;

            // initialize user interface
            initUISpecifics();
            showSplash();

            // heavy lifting must happen after splash screen shall be visible
            Thread t = new Thread(() -> {
                // readSettings fills the settings, language and fonts that verifyLicense and
                // initGUI read, so it runs first. Gst.init completes before initGUI constructs the
                // PlayerWidget, because a failure exits first. licensedReviewer keeps the demo
                // text unless verifyLicense replaces it.
                licensed = false;
                licensedReviewer = "Demo modus / NICHT LIZENSIERT!";
                readSettings();
                verifyLicense();

                new CallingHomeThread().start();
                initGStreamer();
                initGUI();
            });
            t.start();
        } catch (Throwable t) {
            log.err("Uncaught exception in main()");
            log.err(t);
        }
    }

    /**
     * Assigns the static fields, not instance ones, and is called only from initGUI on the event
     * dispatch thread.
     */
    private Main() {
        super();
        frame = new JFrame("Goldfinder " + Main.getBuildId());
        Rectangle r = Main.getScreenWorkingArea(null);
        // The width follows the working area of the default screen and the height is fixed at 600;
        // setting the same size as the minimum keeps the window from being shrunk below it.
        Dimension d = new Dimension(r.width, 600);
        frame.setPreferredSize(d);
        frame.setMinimumSize(d);
        frame.setLocation(r.x, r.y);
        // Closing the window does nothing by itself; the listener below passes it to the
        // controller as the quit command.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        // The icon is optional: if the resource is missing, the platform's default icon stays.
        URL iconURL = getClass().getResource("/icon/video-camera.png");
        if (iconURL != null) {
            ImageIcon icon = new ImageIcon(iconURL);
            frame.setIconImage(icon.getImage());
        }

        frame.addWindowListener(new WindowAdapter() {
                                    @Override
                                    public void windowClosing(WindowEvent e) {
                                        ctrl.performCommand("quit");
                                    }

                                    @Override
                                    public void windowIconified(WindowEvent e) {
                                        if (data != null && data.getCurrentVideo() != null) {
                                        }
                                    }

                                    @Override
                                    public void windowDeactivated(WindowEvent e) {
                                        windowIconified(e);
                                    }
                                }
        );

        // The controller is created after the player and editor, then attached to both and
        // registered as the frame's key listener.
        data = new Model();
        savedData = null;
        player = new PlayerWidget();
        controls = new ControlsBar();
        editor = new Editor();
        ctrl = new Controller();
        player.addController(ctrl);
        editor.addController(ctrl);
        frame.addKeyListener(ctrl);

        // A resize weight of 1 gives all extra width to the player on the left, so the editor
        // keeps its width when the window grows.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, player, editor);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setDividerSize(15);
        splitPane.setUI(new FlatSplitPaneUI());
        splitPane.setOneTouchExpandable(true);
        splitPane.setResizeWeight(1);
        frame.getContentPane().add(splitPane, BorderLayout.CENTER);

        frame.getContentPane().add(controls, BorderLayout.SOUTH);

        // An empty menu bar must be installed before createMenuBar runs, because createMenuBar
        // fetches it from the frame and fills it.
        JMenuBar menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);

        // Menu erzeugen
        createMenuBar();
    }

    // debugging / development
    static boolean isTest = false;
    private static JWindow splashscreen;
    private static Logger log;
    private static JMenu recentlyOpenedReview;
    private static String reviewFile2BeLoaded;
    private static String[] videos2BeLoaded;
    private static String buildId = null;


    /**
     * Reads build.prop from the class path once and caches "v" followed by its buildversion value.
     * On an IOException the fallback text is returned without being cached, so the next call reads
     * the resource again.
     */
    static public String getBuildId() {
        if (buildId != null)
            return buildId;

        try (InputStream resource = Main.class.getResourceAsStream("/build.prop")) {
            Properties prop = new Properties();
            prop.load(resource);

            buildId = "v" + prop.getProperty("buildversion");
            return buildId;
        } catch (IOException ioe) {
            log.err("Unable to read build id from resource property file. Got " + ioe.getMessage());
            return "No Build id found";
        }
    }

    /**
     * stores the recent reviews and settings and disposes the main frame
     *
     * @param code exit code to be logged
     */
    static void exit(int code) {
        log.info("Shutting down with code " + code);

        if (recentlyOpenedReview != null) {
            // Keeps the menu order: item 0, the most recent, comes first in the '|'-joined string
            // that createMenuBar splits again on the next start.
            String[] recentReviews = new String[recentlyOpenedReview.getMenuComponentCount()];
            for (int i = 0; i < recentlyOpenedReview.getMenuComponentCount(); i++) {
                recentReviews[i] = recentlyOpenedReview.getItem(i).getText();
            }
            settings.put("recentReviews", String.join("|", recentReviews));
        }
        // Settings are written even if the recent-reviews menu was never built; recentReviews then
        // keeps the value read at start.
        saveSettings();

        try {
            if (player != null && player.getMediaPlayer() != null) {
                // the quit command has already stopped the pipeline and shut GStreamer down
            }
        } catch (Throwable t) {
            log.err(t);
        }
        frame.dispose();
        // ends the program whatever other windows (the slide editor, dialogs) are still displayable
        System.exit(code);
    }

    /**
     * Writes all settings to settings.ini in the .goldfinder folder of the user's home and
     * replaces the file. If the folder is missing and cannot be created, the error goes to
     * Bingford.error and nothing is written. A write failure is logged and reported the same way.
     * The method returns normally in both cases.
     */
    static void saveSettings() {
        String cfgFolderStr = System.getProperty("user.home") + File.separator + ".goldfinder";
        File folder = new File(cfgFolderStr);
        if (!folder.exists() && !folder.mkdirs()) {
            Bingford.error(Main.i18n.getProperty("error.saveSettings.title"),
                    String.format(Main.i18n.getProperty("error.saveSettings.text"), cfgFolderStr),
                    Color.black, Color.lightGray);
            return;
        }
        File f = new File(folder.getAbsolutePath() + File.separator + "settings.ini");
        try (FileOutputStream out = new FileOutputStream(f)) {
            settings.store(out, "Goldfinder settings");
        } catch (Exception iex) {
            log.err(iex);
            Bingford.error(Main.i18n.getProperty("error.saveSettings.title"),
                    String.format(Main.i18n.getProperty("error.saveSettingsIOErr.text"), iex.getMessage()),
                    Color.black, Color.lightGray);
        }
    }

    /**
     * updates font in all components of given container
     *
     * @param c the container to be updated
     */
    static void updateFontSize(Container c) {
        // Every Swing component is a Container, so Swing children go through the second branch and
        // get UIFont from the last line of their own recursive call. Only non-container AWT
        // components are set in the else branch. Titled borders of panels are updated separately
        // because a TitledBorder keeps its own title font.
        for (Component com : c.getComponents()) {
            if (com instanceof JPanel) {
                Border b = ((JComponent) com).getBorder();
                if (b != null && b instanceof TitledBorder) {
                    ((TitledBorder) b).setTitleFont(UIFont);
                }
                updateFontSize((Container) com);
            } else if (com instanceof Container) {
                updateFontSize((Container) com);
            } else {
                com.setFont(UIFont);
            }
        }
        c.setFont(UIFont);
    }

    /**
     * (re)builds the menu bar of the main frame including the recent reviews
     */
    static void createMenuBar() {
        // Can run more than once: removeAll clears the old menus, and the old recent-reviews menu
        // is kept aside so its entries move into the new one instead of being read again from
        // settings.
        JMenuBar menuBar = frame.getJMenuBar();
        menuBar.removeAll();

        // "review"
        JMenu mnReview = createMenue("menu.review");
        addMenuItem("menu.review.new", KeyEvent.VK_N, "new review", KeyEvent.VK_N, 0, mnReview);
        addMenuItem("menu.review.loadReview", KeyEvent.VK_L, "load review", KeyEvent.VK_O, 0, mnReview);
        // A rebuild, as after a change of language, keeps the recent reviews of this session.
        JMenu previousRecentReviews = recentlyOpenedReview;
        recentlyOpenedReview = new JMenu(Main.i18n.getProperty("menu.review.recentReviews"));
        mnReview.add(recentlyOpenedReview);
        addMenuItem("menu.review.saveReview", KeyEvent.VK_S, "save review", KeyEvent.VK_S, 0, mnReview);
        addMenuItem("menu.review.saveReviewAs", KeyEvent.VK_A, "save review as", KeyEvent.VK_S, KeyEvent.SHIFT_DOWN_MASK, mnReview);
        mnReview.addSeparator();
        addMenuItem("menu.review.showReport", KeyEvent.VK_Z, "show review", KeyEvent.VK_B, 0, mnReview);
        addMenuItem("menu.review.saveScreenshot", KeyEvent.VK_B, "snapshot", KeyEvent.VK_P, 0, mnReview);
        mnReview.addSeparator();
        addMenuItem("menu.review.quit", KeyEvent.VK_Q, "quit", KeyEvent.VK_Q, 0, mnReview);
        menuBar.add(mnReview);

        // "Ansicht":
        JMenu mnView = createMenue("menu.view");
        // On macOS the fullscreen entry gets no accelerator, because addMenuItem skips
        // VK_UNDEFINED.
        addMenuItem("menu.view.fullscreen", KeyEvent.VK_V, "fullscreen", Bingford.isMac() ? KeyEvent.VK_UNDEFINED : KeyEvent.VK_F, 0, mnView);
        addMenuItem("menu.view.editor", KeyEvent.VK_E, "show editor", KeyEvent.VK_E, 0, mnView);
        menuBar.add(mnView);

        // "video"
        JMenu mnVideo = createMenue("menu.video");
        addMenuItem("menu.video.loadVideo", KeyEvent.VK_V, "load video", KeyEvent.VK_O, KeyEvent.SHIFT_DOWN_MASK, mnVideo);
        addMenuItem("menu.video.cutVideo", KeyEvent.VK_C, "config cut video", KeyEvent.VK_X, 0, mnVideo);
        mnVideo.addSeparator();
        addMenuItem("menu.video.jumpTo", KeyEvent.VK_G, "goto pos", KeyEvent.VK_G, 0, mnVideo);
        addMenuItem("menu.video.rotateRight", KeyEvent.VK_R, "rotate right", KeyEvent.VK_R, 0, mnVideo);
        addMenuItem("menu.video.rotateLeft", KeyEvent.VK_L, "rotate left", KeyEvent.VK_R, KeyEvent.SHIFT_DOWN_MASK, mnVideo);
        mnVideo.addSeparator();
        addMenuItem("menu.video.increaseSpeed", KeyEvent.VK_B, "increase speed", KeyEvent.VK_PLUS, 0, mnVideo);
        addMenuItem("menu.video.decreaseSpeed", KeyEvent.VK_V, "decrease speed", KeyEvent.VK_MINUS, 0, mnVideo);
        menuBar.add(mnVideo);

        // "Hilfe"
        JMenu mnHelp = createMenue("menu.help");
        addMenuItem("menu.help.settings", KeyEvent.VK_E, "settings", KeyEvent.VK_F10, 0, mnHelp);
        addMenuItem("menu.help.shortcuts", KeyEvent.VK_K, "shortcuts", KeyEvent.VK_K, 0, mnHelp);
        addMenuItem("menu.help.about", KeyEvent.VK_M, "show about", KeyEvent.VK_F1, 0, mnHelp);
        menuBar.add(mnHelp);


        // Only the top-level menus get white text; their items keep the look-and-feel colours.
        menuBar.setBackground(Color.darkGray);
        menuBar.setForeground(Color.white);
        for (MenuElement me : menuBar.getSubElements()) {
            me.getComponent().setForeground(Color.white);
        }

        // Restores the recent reviews saved by exit() as one '|'-separated string, e.g.
        // "a.review|b.review" yields two items; each item's action command carries the file path
        // after the "load recent review:" prefix; an empty string (an empty menu at exit) yields none.
        if (previousRecentReviews != null) {
            // Adding an item to the new menu removes it from the old one, since a Swing component
            // has only one parent, so this loop ends once the old menu is empty.
            while (previousRecentReviews.getItemCount() > 0) {
                recentlyOpenedReview.add(previousRecentReviews.getItem(0));
            }
        } else if (!settings.getProperty("recentReviews", "").isEmpty()) {
            try {
                // String.split takes a regular expression, so the '|' separator must be escaped.
                String recentReviews[] = settings.getProperty("recentReviews").split("\\|");
                for (String file : recentReviews) {
                    JMenuItem mi = new JMenuItem(file);
                    mi.setActionCommand("load recent review:" + file);
                    mi.addActionListener(ctrl);
                    recentlyOpenedReview.add(mi);
                }
            } catch (Exception e) {
                log.err(e);
            }
        }
        menuBar.validate();
    }

    /**
     * Stores the i18n key on the menu as client property "i18n", next to the translated label.
     */
    private static JMenu createMenue(String i18nKey) {
        JMenu mn = new JMenu(Main.i18n.getProperty(i18nKey));
        mn.putClientProperty("i18n", i18nKey);
        return mn;
    }

    /**
     * The accelerator always combines the platform's menu shortcut key (Command on macOS, Control
     * elsewhere) with addModifier. For example, VK_S with SHIFT_DOWN_MASK gives Control+Shift+S on
     * Windows. Every item sends its actionCmd to ctrl.
     */
    private static void addMenuItem(String i18nKey, int memnonic, String actionCmd, int shortcut, int addModifier, JMenu menu) {
        JMenuItem mi = new JMenuItem(Main.i18n.getProperty(i18nKey), memnonic);
        mi.putClientProperty("i18n", i18nKey);
        mi.setActionCommand(actionCmd);
        if (shortcut != KeyEvent.VK_UNDEFINED)
            mi.setAccelerator(KeyStroke.getKeyStroke(shortcut, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | addModifier));
        mi.addActionListener(ctrl);
        menu.add(mi);
    }

    /**
     * Puts reviewFile at the top of the recent list after removing every entry with the same text,
     * so it appears only once. The index steps back after a removal because later entries shift
     * down by one. One trailing entry is dropped only when more than 10 are present, so a list of
     * 10 or 11 entries has 11 after the insert. Requires createMenuBar to have run, since
     * recentlyOpenedReview is used without a null check.
     */
    static void addReviewToRecentReviewsMenu(String reviewFile) {
        for (int i = 0; i < recentlyOpenedReview.getMenuComponentCount(); i++) {
            if (reviewFile.equals(recentlyOpenedReview.getItem(i).getText())) {
                recentlyOpenedReview.remove(i);
                i--;
            }
        }
        if (recentlyOpenedReview.getMenuComponentCount() > 10)
            recentlyOpenedReview.remove(recentlyOpenedReview.getMenuComponentCount() - 1);
        JMenuItem mi = new JMenuItem(reviewFile);
        mi.setActionCommand("load recent review:" + reviewFile);
        mi.addActionListener(ctrl);
        recentlyOpenedReview.insert(mi, 0);
    }

    /**
     * Redirects System.out and System.err to goldfinder.log and goldfinder-err.log in the
     * .goldfinder folder, with autoflush on. If that folder neither exists nor can be created,
     * both streams stay unchanged.
     */
    private static void initLogging() throws IOException {
        File folder = new File(System.getProperty("user.home") + File.separator + ".goldfinder");
        boolean folderWriteable = folder.exists();
        if (!folder.exists()) {
            folderWriteable = folder.mkdirs();
        }
        if (folderWriteable) {
            File f = new File(folder.getAbsolutePath() + File.separator + "goldfinder.log");
            // Each log file is deleted once it exceeds 10,000,000 bytes; below that size it is
            // appended to, so the log of an earlier start is kept.
            if (f.length() > 10000000) {
                f.delete();
            }
            PrintStream out = new PrintStream(new FileOutputStream(folder.getAbsolutePath() + File.separator + "goldfinder.log", true), true);
            System.setOut(out);

            f = new File(folder.getAbsolutePath() + File.separator + "goldfinder-err.log");
            if (f.length() > 10000000) {
                f.delete();
            }
            PrintStream err = new PrintStream(new FileOutputStream(folder.getAbsolutePath() + File.separator + "goldfinder-err.log", true), true);
            System.setErr(err);
        }
        // main runs this before every other step that logs, because log is assigned only here.
        log = Logger.get(Main.class.getSimpleName());

        // avoid showing all ffmpeg log Messages
        FFmpegLogCallback.set();
        // Runs before the settings exist, so the java.util.logging level is INFO here;
        // readSettings calls setLogLevel again with the configured levels.
        setLogLevel(Logger.LVL.INFO);
    }

    /**
     * Passes lvl to Logger.setLevels and maps it onto the FFmpeg avutil level. The
     * java.util.logging level, printed under the gstreamer label, comes separately from the
     * ui.logging setting. For example, lvl WARN with ui.logging FINE sets avutil to AV_LOG_WARNING
     * and sets the root logger and its handlers to FINE.
     */
    static public void setLogLevel(Logger.LVL lvl) {
        Logger.setLevels(lvl);
        java.util.logging.Level jlvl = java.util.logging.Level.INFO;
        try {
            if (settings != null && settings.getProperty("ui.logging") != null)
                jlvl = java.util.logging.Level.parse(settings.getProperty("ui.logging"));
        } catch (IllegalArgumentException e) {
            // an unknown ui.logging level name keeps INFO
        }

        // A level that the switch does not match leaves avutil at AV_LOG_INFO.
        int avutilLevel = avutil.AV_LOG_INFO;
        String avutilLevelStr = "INFO";
        switch (lvl) {
            case TRACE:
                avutilLevel = avutil.AV_LOG_TRACE;
                avutilLevelStr = "TRACE";
                break;
            case DEBUG:
                avutilLevel = avutil.AV_LOG_DEBUG;
                avutilLevelStr = "DEBUG";
                break;
            case INFO:
                avutilLevel = avutil.AV_LOG_INFO;
                avutilLevelStr = "INFO";
                break;
            case WARN:
                avutilLevel = avutil.AV_LOG_WARNING;
                avutilLevelStr = "WARNING";
                break;
            case ERROR:
                avutilLevel = avutil.AV_LOG_ERROR;
                avutilLevelStr = "ERROR";
                break;
        }

        // The root logger's handlers are set as well, because a handler filters records by its own
        // level after the logger has passed them. The Swing and AWT loggers stay at INFO so a
        // finer ui.logging setting does not apply to them.
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        root.setLevel(jlvl);
        for (java.util.logging.Handler handler : root.getHandlers())
            handler.setLevel(jlvl);
        java.util.logging.Logger.getLogger("javax.swing").setLevel(Level.INFO);
        java.util.logging.Logger.getLogger("java.awt").setLevel(Level.INFO);
        java.util.logging.Logger.getLogger("sun.awt").setLevel(Level.INFO);
        java.util.logging.Logger.getLogger("javax.swing").setLevel(Level.INFO);
        avutil.av_log_set_level(avutilLevel);
        System.out.println("Logging Level set to goldfinder." + lvl + ", gstreamer." + jlvl + ", avutil." + avutilLevelStr);
    }

    static void initI18N(String lang) {
        i18n = new Properties() {
            @Override
            public String getProperty(String key) {
                String s = super.getProperty(key);
                return Objects.requireNonNullElseGet(s, () -> "**TODO " + key);
            }
        };
        try {
            i18n.load(Bingford.resource2Stream("/lang-" + lang + ".properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a JUnique lock on a fixed id to keep a single running instance. The instance holding
     * the lock passes each received message to ctrl.performCommand, so messages use the same
     * command strings as the menus and initGUI. When the lock is already taken, a first argument
     * ending in ".review" is forwarded alone and any further arguments are ignored; otherwise
     * every argument is sent as a "load video:" message. Returns true only in that forwarding
     * case.
     */
    private static boolean processOtherInstanceMsgsNCmdLineArgs(String[] args) {
        String appId = "org.et.mmplayer.GoldFinder";
        boolean alreadyRunning;
        try {
            JUnique.acquireLock(appId, (String message) -> {
                // A message has been received from a new instance
                log.info("Received via JUnique: " + message);
                ctrl.performCommand(message);
                return null;
            });
            alreadyRunning = false;
        } catch (AlreadyLockedException e) {
            alreadyRunning = true;
        }
        if (alreadyRunning) {
            log.info("Forwarding args to already running instance...");
            if (args.length > 0) {
                if (args[0].endsWith(".review")) {
                    log.info("Forward arg to load review " + args[0]);
                    JUnique.sendMessage(appId, "load review:" + args[0]);
                } else {
                    for (String arg : args) {
                        log.info("Forward arg to load video " + arg);
                        JUnique.sendMessage(appId, "load video:" + arg);
                    }
                }
            }
            return true;
        }
        // In the first instance the arguments are only recorded; initGUI loads them once the
        // window is ready. A review in args[0] clears the video list, so initGUI never loads both.
        if (args.length > 0) {
            if (args[0].endsWith(".review")) {
                log.info("received review file " + args[0] + " via cmd line");
                reviewFile2BeLoaded = args[0];
                videos2BeLoaded = null;
            } else {
                log.info("received " + args.length + " video files via cmd line");
                videos2BeLoaded = args;
            }
        }
        return false;
    }

    /**
     * On macOS and Linux the system look and feel is set; on Windows the default one stays. On
     * macOS the Desktop handlers send About, Preferences and Quit from the application menu to the
     * same controller commands that the menu items use. Any failure is logged and shown as a
     * warning, and start-up continues.
     */
    private static void initUISpecifics() {
        try {
            if (Bingford.isMac()) {
                log.info("Running on Mac OSX");
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Goldfinder"); // set first item in menu containing About.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

                Desktop desktop = Desktop.getDesktop();
                desktop.setAboutHandler(event -> ctrl.performCommand("show about"));
                desktop.setPreferencesHandler(event -> ctrl.performCommand("settings"));
                desktop.setQuitHandler((event, response) -> ctrl.performCommand("quit"));
            } else if (Bingford.isLinux()) {
                log.info("Running on Linux");
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
                log.info("Running on Windows");
            }
        } catch (Exception e) {
            log.err(e);
            Bingford.warning("Interner Fehler", "Der Versuch die Oberfläche von Goldfinder für ihren Rechner optimiert anzupassen schlug fehl.",
                    Color.black, Color.lightGray);
        }
    }

    /**
     * Builds and shows the splash window on the event dispatch thread. The label paints the build
     * id in white over the image, 30 pixels from the left and 30 above the bottom edge. The window
     * is centred using the toolkit's screen size and the content pane's preferred size.
     */
    private static void showSplash() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                splashscreen = new JWindow();
                String splashtxt = "Goldfinder " + Main.getBuildId();
                JPanel p = new JPanel();
                p.setBorder(BorderFactory.createBevelBorder(0));
                splashscreen.getContentPane().add(p);
                final Font fnt = new Font("Arial", Font.ITALIC, 18);
                JLabel lbl = new JLabel(new ResizedImageIcon("/images/splash.png", 720, 440, null)) {
                    @Override
                    public void paint(Graphics g) {
                        super.paint(g);
                        g.setColor(Color.white);
                        g.setFont(fnt);
                        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                        g.drawString(splashtxt, 30, getHeight() - 30);
                        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                    }
                };
                p.setLayout(new BorderLayout());
                p.setBackground(Color.WHITE);
                p.add(lbl, BorderLayout.CENTER);
                splashscreen.pack();
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension labelSize = splashscreen.getContentPane().getPreferredSize();
                splashscreen.setLocation(screenSize.width / 2 - (labelSize.width / 2), screenSize.height / 2 - (labelSize.height / 2));
                splashscreen.setVisible(true);
                splashscreen.repaint();
            }
        });
    }

    /**
     * Loads settings.ini into a fresh Properties and adds a default for each of the seven expected
     * keys that is absent. The file is written back only when a default was added or loading
     * failed; a missing file counts as empty, so the first start writes all defaults. Afterwards
     * it checks the language, applies the log levels, reloads i18n in the chosen language and
     * derives the three fonts.
     */
    private static void readSettings() {
        String cfgFolderStr = System.getProperty("user.home") + File.separator + ".goldfinder";
        File folder = new File(cfgFolderStr);
        // A folder that cannot be created is reported but does not stop start-up; the settings
        // then come from the defaults.
        if (!folder.exists() && !folder.mkdirs()) {
            Bingford.error(Main.i18n.getProperty("error.createConfigFolder.title"),
                    Main.i18n.getProperty("error.createConfigFolder.text"),
                    Color.black, Color.lightGray);
        }
        settings = new Properties();
        boolean storeSettings = false;
        File f = new File(folder.getAbsolutePath() + File.separator + "settings.ini");
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                settings.load(in);
                storeSettings = false;
            } catch (Exception iex) {
                log.err(iex);
                storeSettings = true;
            }
        }
        // if file doesn´t exist create one
        if (settings.getProperty("general.reviewer") == null) {
            settings.put("general.reviewer", "");
            storeSettings = true;
        }
        if (settings.getProperty("general.license") == null) {
            settings.put("general.license", "");
            storeSettings = true;
        }
        if (settings.getProperty("general.language") == null) {
            settings.put("general.language", "de");
            storeSettings = true;
        }
        if (settings.getProperty("general.fontSize") == null) {
            settings.put("general.fontSize", "12");
            storeSettings = true;
        }
        if (settings.getProperty("general.logging") == null) {
            settings.put("general.logging", "INFO");
            storeSettings = true;
        }
        if (settings.getProperty("ui.logging") == null) {
            settings.put("ui.logging", "INFO");
            storeSettings = true;
        }
        if (settings.getProperty("video.videoExtensions") == null) {
            settings.put("video.videoExtensions", String.join(",", initVideoExtensions));
            storeSettings = true;
        }

        // language must be stored in each config, but property files are only existent for given languages, so check
        String lang = settings.getProperty("general.language");
        // Only "de" and "en" are accepted, and anything else becomes "de" in memory. The same
        // holds for an invalid general.logging value. Such a correction reaches the file only when
        // storeSettings is already set, or through saveSettings at exit.
        if (lang == null || (!lang.equals("de") && !lang.equals("en"))) {
            log.warn("Unsupported language configured '" + lang + "'. Reverting to deutsch (de)!");
            lang = "de";
            settings.setProperty("general.language", "de");
        }
        String logLvlStr = settings.getProperty("general.logging");
        // An unknown level name falls back to INFO, which replaces it in the settings.
        Logger.LVL logLvl = Logger.LVL.INFO;
        try {
            logLvl = Logger.LVL.valueOf(logLvlStr);
        } catch (IllegalArgumentException e) {
            // valueOf needs the exact constant name, so "info" in lower case also falls back to
            // INFO.
            settings.setProperty("general.logging", logLvl.name());
        }
        setLogLevel(logLvl);

        // that's why I set i18n after reading the settings (language)
        initI18N(lang);

        // set default font size by user preference from settings
        int fontsize;
        // Values that are not numbers, or are outside 1 to 30, fall back to 12. The small and
        // large fonts scale from it: 12 gives 10 and 18, and 15 gives 12 and 23, since
        // Math.round(22.5) rounds up.
        try {
            fontsize = Integer.parseInt(settings.getProperty("general.fontSize"));
        } catch (Exception e) {
            fontsize = 12;
        }
        if (fontsize < 1 || fontsize > 30)
            fontsize = 12;
        UIFontS = new Font("Arial", Font.PLAIN, (int) Math.round(fontsize * 0.8));
        UIFont = new Font("Arial", Font.PLAIN, fontsize);
        UIFontXL = new Font("Arial", Font.PLAIN, (int) Math.round(fontsize * 1.5));

        if (storeSettings) {
            log.info("Storing settings to " + f.getAbsolutePath());
            try (FileOutputStream out = new FileOutputStream(f)) {
                settings.store(out, "Goldfinder settings");
            } catch (IOException e) {
                Bingford.error(Main.i18n.getProperty("error.modifyConfigFolder.title"),
                        String.format(Main.i18n.getProperty("error.modifyConfigFolder.text"), f.getAbsolutePath()),
                        Color.black, Color.lightGray);
            }
        }
    }

    /**
     * Computes the SHA-256 hex digest of the OS user name, the general.reviewer setting and the
     * build id joined together, and compares it with general.license. A match sets licensed and
     * the reviewer name shown as licensee. A key therefore fits only one user account, reviewer
     * name and build id, and the default empty license never equals a 64-character digest. Must
     * run after readSettings.
     */
    private static void verifyLicense() {
        log.info("Verifying license for " + settings.getProperty("general.reviewer"));
        // Lizenzierung überprüfen:
        String text = System.getProperty("user.name") + settings.getProperty("general.reviewer") + Main.getBuildId();
        String digest = DigestUtils.sha256Hex(text);
        if (digest.equals(settings.getProperty("general.license"))) {
            licensed = true;
            licensedReviewer = settings.getProperty("general.reviewer");
        }

        if (licensed) {
            log.info("Licensed for " + licensedReviewer);
        } else {
            log.warn("Not Licensed! Running in demo mode!");
        }

    }

    /**
     * A failure here stops the program: the error is logged and the process exits with status -1
     * before any GUI is built.
     */
    private static void initGStreamer() {
        try {
            log.info("Connecting to GStreamer via system...");
            Gst.init();
            log.info("Initialized GStreamer " + Gst.getVersionString());
        } catch (Throwable th) {
            log.err("Error while initializing native GStreamer");
            log.err(th);
            System.exit(-1);
        }
    }

    /**
     * Runs everything as one task on the event dispatch thread. After the frame is built and fonts
     * are applied, it loops, bringing the splash to the front and calling Bingford.sleep(500),
     * until at least 2000 ms have passed since the task started; the time spent building the frame
     * counts toward that.
     */
    static void initGUI() {
        SwingUtilities.invokeLater(() -> {
            long start = System.currentTimeMillis();
            new Main();
            updateFontSize(frame);
            while (start + 2000 > System.currentTimeMillis()) {
                splashscreen.toFront();
                Bingford.sleep(500);
            }
            splashscreen.dispose();
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
            ctrl.showEditor();        // always start with editor as default

            if (licensed) {
                player.showMarquee(String.format(Main.i18n.getProperty("marquee.licensedFor"), licensedReviewer), Color.white, 3500);
                player.repaint();
            }

            frame.requestFocus();
            isReady = true;

            // Videos are checked first, but processOtherInstanceMsgsNCmdLineArgs sets at most one
            // of the two lists. The editor is shown again after the videos are loaded.
            if (videos2BeLoaded != null) {
                for (String video : videos2BeLoaded)
                    ctrl.performCommand("load video:" + video);
                ctrl.showEditor(); // again to show editor
            } else if (reviewFile2BeLoaded != null) {
                ctrl.performCommand("load review:" + reviewFile2BeLoaded);
            }
        });

    }

    /**
     * Returns the working area of the screen of the given window, or of
     * the default screen if no window is given. The working area is the
     * area of the screen that is not used by the OS for non
     * application-specific use such as the <tt>Start</tt> bar on Windows.
     *
     * @param windowOrNull the window whose screen is used, or null for the default screen
     * @return the working area of the screen
     */
    static private Rectangle getScreenWorkingArea(Window windowOrNull) {
        final Insets insets;
        Rectangle bounds;
        if (windowOrNull == null) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            insets = Toolkit.getDefaultToolkit().getScreenInsets(ge.getDefaultScreenDevice().getDefaultConfiguration());
            bounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        } else {
            final GraphicsConfiguration gc = windowOrNull.getGraphicsConfiguration();
            insets = windowOrNull.getToolkit().getScreenInsets(gc);
            bounds = gc.getBounds();
        }
        // Shrinks the bounds by the screen insets. For example, a 1920 by 1080 screen with a
        // 40-pixel taskbar at the bottom has a bottom inset of 40 and yields x 0, y 0, width 1920,
        // height 1040.
        bounds.x += insets.left;
        bounds.y += insets.top;
        bounds.width -= (insets.left + insets.right);
        bounds.height -= (insets.top + insets.bottom);
        return bounds;
    }

}
