package org.et.mmplayer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the real program once per test JVM, with a temporary user.home and a generated video as
 * argument, and drives it as a user does: commands, key events, answers to dialogs.
 */
class App {

    static File home;
    /** the second of the two videos given at start, an .mkv after an .mp4: the current one */
    static File startVideo;
    /** request line and User-Agent of each GET the stats host (resolved to this machine) received */
    static final List<String> statsRequests = new ArrayList<>();

    static synchronized void start() throws Exception {
        // Only the first call starts the program. Later calls return at once. It is synchronized
        // so two callers cannot both start it.
        if (home != null) {
            return;
        }
        home = Files.createTempDirectory("mmplayer-home").toFile();
        // Set before Main.main, so the program's settings go into the temporary folder.
        System.setProperty("user.home", home.getPath());
        File first = Videos.make(new File(home, "start.mp4"), 5);
        startVideo = Videos.make(new File(home, "start.mkv"), 5);
        // Port 80 on the loopback address, where requests to the stats host arrive.
        HttpServer stats = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        stats.createContext("/", ex -> {
            synchronized (statsRequests) {
                // The server's handler thread adds entries, so readers have to hold the list's
                // lock too.
                statsRequests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
            }
            // 204 with length -1: a response with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        stats.start();
        // Registered before the program starts, so the openings of its first windows are recorded.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED) {
                synchronized (opened) {
                    opened.add(((WindowEvent) e).getWindow());
                }
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        Main.main(new String[] { first.getPath(), startVideo.getPath() });
        waitFor(() -> Main.isReady && Main.frame.isShowing(), 60);
        // The second video given is the one that plays at the start.
        playing(startVideo);
    }

    /** A new, empty review, as after "new review" with unsaved changes dropped. */
    static void fresh() throws Exception {
        start();
        // An open bookmark edit is cancelled with Escape first.
        if (onEdt(() -> Main.editor.getEditedBookmark()) != null) {
            key(KeyEvent.VK_ESCAPE, 0);
        }
        dropChanges("new review");
        waitFor(() -> Main.data.getCurrentVideo() == null && Main.data.getVideos().isEmpty(), 10);
        idle();
    }

    /** A command that may ask first whether unsaved changes are to be dropped: they are. */
    static void dropChanges(String command) throws Exception {
        cmd(command);
        if (showingDialog(c -> c instanceof JOptionPane) != null) {
            answer(Main.i18n.getProperty("btn.yes"));
        }
    }

    static void cmd(String command) {
        // A command that opens a modal dialog still lets idle return, because the dialog keeps
        // handling events.
        SwingUtilities.invokeLater(() -> Main.ctrl.performCommand(command));
        idle();
    }

    /** a key pressed in the main window */
    static void key(int keyCode, int modifiers) {
        press(Main.frame, keyCode, modifiers);
    }

    /** a key pressed in the component: its key listeners get it */
    static void press(Component c, int keyCode, int modifiers) {
        // The event goes straight to the listeners, not through focus, so the component gets it
        // whichever component has focus.
        KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode,
                KeyEvent.CHAR_UNDEFINED);
        SwingUtilities.invokeLater(() -> {
            for (KeyListener l : c.getKeyListeners()) {
                l.keyPressed(e);
            }
        });
        idle();
    }

    /** Adds a bookmark at the position with "+" and the edit box; type is Start, Simple, Stop or End. */
    static Bookmark bookmark(long position, String name, String type, String... whenWhatWhy) throws Exception {
        seek(position);
        key(KeyEvent.VK_PLUS, 0);
        Bookmark bm = waitFor(() -> Main.editor.getEditedBookmark(), 5);
        type("editor.bookmarks.edit.tfName", name);
        String[] fields = { "taWhen", "taWhat", "taWhy" };
        // Up to three texts, in the order when, what, why; a fourth would overrun fields.
        for (int i = 0; i < whenWhatWhy.length; i++) {
            type("editor.bookmarks.edit." + fields[i], whenWhatWhy[i]);
        }
        onEdt(() -> { ((AbstractButton) named("editor.bookmarks.edit.rdb" + type)).setSelected(true); return null; });
        cmd("save bookmark");
        return bm;
    }

    /** Pauses and moves to the position. */
    static void seek(long position) throws Exception {
        pause();
        Main.player.getMediaPlayer().setTime(position);
        // Within 5 ms of the target counts as there.
        waitFor(() -> Math.abs(Main.player.getMediaPlayer().getTime() - position) < 5, 5);
    }

    /** Loads the video by command and waits until it plays. */
    static void load(File video) throws Exception {
        cmd("load video:" + video.getPath());
        playing(video);
    }

    /** Waits until the video is the current one and plays. */
    static void playing(File video) throws Exception {
        waitFor(() -> video.getCanonicalPath().equals(Main.data.getCurrentVideo()), 10);
        waitFor(() -> Main.player.getMediaPlayer().isPlaying() && Main.data.currentLength > 0, 20);
        // the title names the video once the player's play() has returned
        waitFor(() -> Main.frame.getTitle().endsWith(">> " + video.getCanonicalPath()), 10);
    }

    static void pause() throws Exception {
        if (Main.player.getMediaPlayer().isPlaying()) {
            key(KeyEvent.VK_SPACE, 0);
        }
        waitFor(() -> !Main.player.getMediaPlayer().isPlaying(), 10);
    }

    /** Waits until the event thread has handled what came before; it must answer within seconds. */
    static void idle() {
        // Queued after everything posted before it, so get returns once the event thread has
        // handled all of that.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        SwingUtilities.invokeLater(done);
        try {
            done.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the event thread does not answer", e);
        }
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Must not be called on the event thread. An exception from the callable is rethrown on
        // the caller's thread as it is.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static <T> T waitFor(Callable<T> c, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            T t = c.call();
            // Any value but null and FALSE ends the wait and is returned. This lets a condition
            // hand back what it found, such as a dialog. An exception from the callable ends the
            // wait at once.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            // The time is checked after the call, so the condition is tried at least once even
            // with 0 seconds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            Thread.sleep(50);
        }
    }

    /** the frame that the player shows, or null before the first one arrived */
    static BufferedImage frame() {
        try {
            return Main.player.getSnapshot();
        } catch (NullPointerException noFrameYet) {
            return null;
        }
    }

    /** the windows in the order they were opened */
    private static final List<Window> opened = new ArrayList<>();

    /**
     * the modal dialog opened last that shows, and that has a component the predicate accepts; one
     * whose opening has not been reported yet counts as the newest
     */
    static Dialog showingDialog(Predicate<Component> with) {
        List<Window> windows;
        synchronized (opened) {
            // Copied under the lock, since the listener adds on the event thread.
            windows = new ArrayList<>(opened);
        }
        // Windows not yet reported are appended last, so they count as newest.
        for (Window w : Window.getWindows()) {
            if (!windows.contains(w)) {
                windows.add(w);
            }
        }
        // Newest first.
        for (int i = windows.size() - 1; i >= 0; i--) {
            Window w = windows.get(i);
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal() && find(w, Component.class, with) != null) {
                return (Dialog) w;
            }
        }
        return null;
    }

    static Dialog showingDialog() {
        return showingDialog(c -> true);
    }

    /** Waits for a modal dialog with the button, presses it and returns the dialog's text. */
    static String answer(String button) throws Exception {
        Predicate<AbstractButton> labelled = x -> button.equals(x.getText());
        Dialog d = waitFor(() -> showingDialog(c -> c instanceof AbstractButton && labelled.test((AbstractButton) c)), 20);
        // The text is read while the dialog still shows.
        String text = text(d);
        click(d, button);
        waitFor(() -> !d.isShowing(), 10);
        idle();
        return text;
    }

    /** Presses the button with the given text in the container. */
    static void click(Container c, String button) {
        AbstractButton b = find(c, AbstractButton.class, x -> button.equals(x.getText()));
        SwingUtilities.invokeLater(b::doClick);
        idle();
    }

    /** Types the text into the text field of the main window with the given name. */
    static void type(String field, String text) throws Exception {
        onEdt(() -> { ((JTextComponent) named(field)).setText(text); return null; });
    }

    /** Waits for the file dialog and chooses the given file in it. */
    static void choose(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileDialog d = (FileDialog) waitFor(() -> showingDialog() instanceof FileDialog ? showingDialog() : null, 20);
        // The directory is given with a trailing separator.
        d.setDirectory(file.getParent() + File.separator);
        d.setFile(file.getName());
        Button ok = find(d, Button.class, b -> true);
        // The first AWT Button of the dialog is taken as the one that confirms.
        SwingUtilities.invokeLater(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand())));
        waitFor(() -> !d.isShowing(), 10);
        idle();
    }

    /** The texts that a window shows: labels, text fields and option pane messages. */
    static String text(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component x : c.getComponents()) {
            if (x instanceof JOptionPane) {
                sb.append(((JOptionPane) x).getMessage()).append('\n');
                // The pane's own components are skipped, so the labels inside the pane do not
                // repeat its message.
                continue;
            } else if (x instanceof JLabel) {
                sb.append(((JLabel) x).getText()).append('\n');
            } else if (x instanceof JTextComponent) {
                sb.append(((JTextComponent) x).getText()).append('\n');
            }
            if (x instanceof Container) {
                sb.append(text((Container) x));
            }
        }
        return sb.toString();
    }

    /** the component of the main window with the given name */
    @SuppressWarnings("unchecked")
    static <T extends Component> T named(String name) {
        return (T) find(Main.frame, Component.class, x -> name.equals(x.getName()));
    }

    /**
     * Depth first, in component order. Returns the first match, or null if there is none.
     */
    static <T> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && p.test(type.cast(x))) {
                return type.cast(x);
            }
            if (x instanceof Container) {
                T t = find((Container) x, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** the first entry of the recent reviews menu */
    static String newestRecentReview() {
        // The third item of the first menu is the recent reviews submenu.
        JMenu recent = (JMenu) Main.frame.getJMenuBar().getMenu(0).getItem(2);
        return recent.getItem(0).getText();
    }

    /** the program's folder in the home folder: the one that holds settings.ini */
    static File configFolder(File home) {
        // The first folder that holds settings.ini. Null if there is none.
        for (File f : home.listFiles()) {
            if (new File(f, "settings.ini").exists()) {
                return f;
            }
        }
        return null;
    }
}
