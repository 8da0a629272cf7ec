/*
 * Turns key presses, menu action commands and text edits into operations on the shared review
 * model (Main.data), the player, the editor panel and the main frame. Menu items and internal
 * callers both go through actionPerformed: performCommand wraps a command string in an
 * ActionEvent, and file dialogs re-dispatch through parameterised commands such as "load
 * video:<path>". The class keeps the current review file and the last used video and review
 * folders. Unsaved changes are tracked by comparing the JSON of Main.data with Main.savedData,
 * which is rebuilt on every load and save; a leading "* " in the frame title shows the result.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.SeekFlags;
import org.freedesktop.gstreamer.State;
import org.json.JSONObject;

public class Controller implements KeyListener, ActionListener, DocumentListener {

    /**
     * Path of the review file the current data belongs to; null means the review has never been
     * saved or loaded. "save review as" and loadReview set it, and "new review" clears it. It is
     * also passed to toJSON, so the saved and current models are serialised against the same base
     * path.
     */
    private String reviewFile;

    private final Logger log;

    Controller() {
        log = Logger.get("Controller");
        log.setLevel(Logger.LVL.INFO);
        reviewFile = null;
    }

    /**
     * Draws the source into a new image of the same width, height and type, so the PNG written by
     * takeSnapshot does not depend on the object the player handed out.
     */
    private static BufferedImage copyImage(BufferedImage source) {
        BufferedImage b = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
        Graphics2D g = b.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return b;
    }

    /**
     * Saves the frame shown at the current playback time as a PNG next to the video file, then
     * reports success or the IO error as a marquee over the video. Does nothing when no video is
     * current.
     */
    private void takeSnapshot() {
        if (Main.data.getCurrentVideo() == null) {
            return;
        }

        BufferedImage img = Main.player.getSnapshot();
        BufferedImage clone = copyImage(img);
        long time = Main.player.getMediaPlayer().getTime();

        try {
            // The name is the full video path plus "-" plus the playback time, with ':' and '.'
            // turned into '_' so the name is a valid file name; a time text such as 0:01:02.5
            // gives the suffix -0_01_02_5.png.
            String snapShotFile = Main.data.getCurrentVideo() + "-"
                    + Bingford.sec2Time(time).replace(":", "_").replace(".", "_") + ".png";

            ImageIO.write(clone, "png", new File(snapShotFile));
            // Success shows white text for 2000; a failure shows orange text for 4000, so errors
            // stay visible longer.
            Main.player.showMarquee(String.format(Main.i18n.getProperty("marquee.snapshotSaved"), snapShotFile),
                    Color.white, 2000);

        } catch (IOException ioe) {
            Main.player.showMarquee(String.format(Main.i18n.getProperty("marquee.snapshotSaveError"), ioe.getMessage()),
                    Color.orange, 4000);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent e) {

        // Any key combination with Ctrl held down is ignored here and left to other handlers.
        if (e.isControlDown()) {
            return;
        }

        // Digit keys select bookmarks of the current video by list position: keys 1 to 9 give
        // indices 0 to 8, key 0 gives 9, and Shift adds 10, so Shift+1 is index 10 and Shift+0 is
        // index 19.
        if (e.getKeyCode() >= KeyEvent.VK_0 && e.getKeyCode() <= KeyEvent.VK_9) {

            // jump to bookmarks (1-0 and shift+1 to shift+0)

            int index = e.getKeyCode() - KeyEvent.VK_1;

            // VK_0 lies just below VK_1, so key 0 yields -1 here and is mapped to the tenth slot.
            if (index < 0) {
                index = 9;
            }
            if (e.isShiftDown()) {
                index += 10;
            }

            List<Bookmark> bmks = Main.data.getBookmarks();

            // A digit beyond the number of bookmarks does nothing; the digit is handled either way
            // and never falls through to the switch below.
            if (bmks.size() > index) {
                Main.editor.jumpToBookmark(bmks.get(index), index);
            }
            return;
        }

        // Seek step for the arrow keys in milliseconds, 50 by default and 1_000 with Shift.
        long delta = 50;
        // FLUSH discards queued data so the new position shows at once; SNAP_NEAREST lets the
        // pipeline snap to the nearest seek point.
        int seekflags = SeekFlags.FLUSH | SeekFlags.SNAP_NEAREST;

        switch (e.getKeyCode()) {

        case KeyEvent.VK_SPACE:
        	// fall through
        case KeyEvent.VK_P:

            if (Main.data.getCurrentVideo() == null) {
                break;
            }

            // The toggle and the refocus run later on the event thread, after this key event has
            // been fully handled.
            SwingUtilities.invokeLater(() -> {
                Main.player.togglePlayPause();
                Main.frame.requestFocus();
            });
            break;

        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_RIGHT:

            if (Main.data.getCurrentVideo() == null) {
                return;
            }

            if (e.isShiftDown()) {

                // with shift held down, jump 1 second
                delta = 1_000;
            }

            // While playing, an arrow key only pauses and does not seek; a second press then steps
            // frame-wise. From 10_000 paused, Left gives 9_950, and Shift+Left gives 9_000.
            if (Main.player.getMediaPlayer().isPlaying()) {
                Main.player.getMediaPlayer().pause();

            } else {
                if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                    delta = -delta;
                }
                long pos = Main.player.getMediaPlayer().getTime() + delta;
                // Targets below 0 or past the length of the current video are dropped silently, so
                // pressing Left at position 20 does nothing.
                if (pos >= 0 && pos <= Main.data.currentLength) {
                    Main.player.getMediaPlayer().setTime(pos, seekflags);
                    // A manual seek leaves any bookmark position, so the player is told that no
                    // bookmark is selected.
                    Main.player.getMediaPlayer().notifyBookmarkSelected(null);
                    Main.frame.requestFocus();
                }
            }
            break;

        case KeyEvent.VK_ESCAPE:

            // Escape first closes an open bookmark editor by the same command the menu uses; only
            // when nothing is being edited does it just refocus the frame.
            if (Main.editor.getEditedBookmark() != null) {
                performCommand("cancel edit bookmark");
                return;
            }
            Main.frame.requestFocus();
            break;

        case KeyEvent.VK_PAGE_DOWN:
            Main.editor.selectNextVideo();
            Main.frame.requestFocus();
            break;

        case KeyEvent.VK_PAGE_UP:
            Main.editor.selectPrevVideo();
            Main.frame.requestFocus();
            break;

        case KeyEvent.VK_F:
            Main.player.toggleFullScreen();
            Main.frame.requestFocus();
            break;

        case KeyEvent.VK_PRINTSCREEN:
            takeSnapshot();
            Main.frame.requestFocus();
            break;

        // '+' goes through the same command as the menu, so it is ignored when no video is
        // current.
        case KeyEvent.VK_PLUS:
            performCommand("add bookmark");
            break;

        default:
            break;
        }
    }

    /**
     * Last folder a video was picked from; the starting folder for the load and remap dialogs and
     * the fallback folder for "save review as". currentReviewFolder is the starting folder for the
     * review load and save dialogs.
     */
    File currentVideoFolder = null;
    private File currentReviewFolder = null;

    /**
     * Tells whether a file name ends with one of the video extensions. The list is read from the
     * comma-separated setting video.videoExtensions on each call, so changes in the settings
     * dialog apply at once. The name is lower-cased before the suffix test.
     */
    boolean matchExtension(String name) {

        String[] videoExtensions;

        try {
            // Any failure while reading or splitting the setting, such as a missing property,
            // falls back to Main.initVideoExtensions and logs the cause.
            videoExtensions = Main.settings.getProperty("video.videoExtensions").split(",");

        } catch (Exception e) {
            log.warn("Video extensions are not valid in settings, falling back to default values!");
            log.err(e);
            videoExtensions = Main.initVideoExtensions;
        }

        for (String ext : videoExtensions) {
            if (name.toLowerCase().endsWith(ext)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the video path can be expressed relative to the review file. Path.relativize
     * throws IllegalArgumentException when the two paths have different roots, for example
     * different drive letters on Windows. The user is only warned; loading goes on.
     */
    private void checkRelativePath(File f) {

        Path base = Paths.get(reviewFile);
        Path vp = Paths.get(f.getAbsolutePath());

        try {
            base.relativize(vp);

        } catch (IllegalArgumentException iae) {
            Bingford.warning(Main.i18n.getProperty("warning.saveReview.title"),
                    String.format(Main.i18n.getProperty("warning.saveReviewDifferentVolume.text"),
                            f.getAbsolutePath(), new File(reviewFile).getAbsolutePath()),
                    Editor.colFgReview, Editor.colBgReview);
        }
    }

    /**
     * Lets keyboard handlers and dialog callbacks run any menu command by its string, using the
     * main frame as the event source and id 0.
     */
    public void performCommand(String cmdstr) {
        ActionEvent ae = new ActionEvent(Main.frame, 0, cmdstr);
        actionPerformed(ae);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Commands can arrive before start-up has finished; this polls Main.isReady every 200 ms
        // for up to 10 seconds, blocking the calling thread. If the flag is still false, an error
        // dialog names the command and the program exits.
        if (!Main.isReady) {
            long start = System.currentTimeMillis();

            // wait up to 10 seconds for the application to become ready
            while (!Main.isReady && start + 10_000 > System.currentTimeMillis()) {
                Bingford.sleep(200);
            }

            if (!Main.isReady) {
                Bingford.error(Main.i18n.getProperty("error.actionNotPossible.title"),
                        String.format(Main.i18n.getProperty("error.actionNotPossible.text"), e.getActionCommand()),
                        Color.black, Color.lightGray);
                System.exit(0);
            }
        }

        // The command string picks one branch below. Exact strings are compared with equals, and
        // the commands that carry a path or a direction after a fixed prefix are matched with
        // startsWith.
        String cmdstr = e.getActionCommand();

        // ----- video

        if ("load video".equals(cmdstr)) {

            // Loading another video is refused while a bookmark or slide is open in the editor, as
            // are deleting a video, starting, loading or saving a review.
            if (Main.editor.isAnyBookmarkedEdited()) {
                Bingford.message(Main.i18n.getProperty("message.loadVideo"),
                        Main.i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), Editor.colFgBookmarks,
                        Editor.colBgBookmarks);

            } else {

                // In test mode a Swing JFileChooser with a fixed component name is used instead of
                // the native FileDialog, and it filters with the same matchExtension rule.
                if (Main.isTest) {
                    JFileChooser dlg = new JFileChooser();
                    dlg.setDialogType(JFileChooser.OPEN_DIALOG);
                    dlg.setName("fileDialog.loadVideo");

                    if (currentVideoFolder != null) {
                        dlg.setCurrentDirectory(currentVideoFolder);
                    }
                    dlg.setFileFilter(new FileFilter() {

                        @Override
                        public boolean accept(File file) {
                            return matchExtension(file.getName());
                        }

                        @Override
                        public String getDescription() {
                            return "Video files";
                        }
                    });
                    dlg.showOpenDialog(Main.frame);
                    File selectedFile = dlg.getSelectedFile();
                    String filestr = selectedFile != null ? selectedFile.getAbsolutePath() : null;

                    if (filestr != null) {
                        // The picked file is handed on as "load video:<absolute path>", so both
                        // dialog kinds end in the same branch. A cancelled dialog yields null and
                        // loads nothing.
                        performCommand("load video:" + filestr);
                    }

                } else {
                    FileDialog dlg = new FileDialog(Main.frame, Main.i18n.getProperty("menu.video.loadVideo"),
                            FileDialog.LOAD);

                    if (currentVideoFolder != null) {
                        dlg.setDirectory(currentVideoFolder.getAbsolutePath());
                    }
                    dlg.setFilenameFilter((dir, name) -> matchExtension(name));
                    dlg.setVisible(true);
                    String filestr = dlg.getFile();

                    if (filestr != null) {
                        // FileDialog returns folder and name separately, so the full path is
                        // joined with the platform separator.
                        performCommand("load video:" + dlg.getDirectory() + File.separator + filestr);
                    }
                }
            }
            // Refresh the "* " title marker, because the re-dispatched load may have changed the
            // video list.
            visualizeSavedStatus();
            Main.frame.requestFocus();

        } else if (cmdstr.startsWith("load video:")) {

            // Everything after the prefix is taken as the file path, so paths containing colons,
            // such as Windows drive letters, stay intact.
            String video = cmdstr.substring("load video:".length());
            File file = new File(video);

            if (reviewFile != null) {
                checkRelativePath(file);
            }

            // Remembered before the path is resolved, so the next load dialog opens in this folder
            // even if the load fails.
            currentVideoFolder = new File(file.getParent());

            try {
                // The canonical path is the key in the video list, so the same file reached by
                // different relative or linked paths is only added once.
                String newvideo = file.getCanonicalPath();

                // A new video is appended and handed to the editor; a video already in the review
                // is only made current again, keeping its bookmarks.
                if (!Main.data.getVideos().contains(newvideo)) {
                    Main.data.getVideos().add(newvideo);
                    Main.editor.addVideo(newvideo, true);

                } else {
                    Main.data.setCurrentVideo(newvideo);
                }
            } catch (IOException e1) {

                Bingford.error(Main.i18n.getProperty("menu.video.loadVideo"),
                        String.format(Main.i18n.getProperty("error.loadVideoFailed.text"), e1.getMessage()),
                        Editor.colFgReview, Editor.colBgReview);
                visualizeSavedStatus();
                Main.frame.requestFocus();
            }

        } else if ("delete video".equals(cmdstr)) {

            if (Main.editor.isAnyBookmarkedEdited()) {
                Bingford.message(Main.i18n.getProperty("message.deleteVideo"),
                        Main.i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), Editor.colFgBookmarks,
                        Editor.colBgBookmarks);

            } else {
                // Deletes the current video with all its bookmarks after confirmation, leaves no
                // video current and resets the frame title to a fixed text plus the build id.
                String video = Main.data.getCurrentVideo();

                if (Bingford.confirm(Main.i18n.getProperty("message.deleteVideo"),
                        Main.i18n.getProperty("confirm.deleteVideo.text"), Editor.colFgVideos, Editor.colBgVideos)) {
                    Main.data.removeVideo(video);
                    Main.data.setCurrentVideo(null);
                    Main.ctrl.visualizeSavedStatus("Goldfinder " + Main.getBuildId());
                }
            }
            visualizeSavedStatus();
            Main.frame.requestFocus();

        } else if ("add bookmark".equals(cmdstr)) {
            if (Main.data.getCurrentVideo() == null) {
                return;
            }

            // The bookmark editor is opened later on the event thread; openBookmarkEditor takes
            // the playback time at that moment.
            SwingUtilities.invokeLater(() -> openBookmarkEditor(false));

        } else if ("add slide".equals(cmdstr)) {
            if (Main.data.getCurrentVideo() == null) {
                return;
            }

            SwingUtilities.invokeLater(() -> openBookmarkEditor(true));

        } else if ("edit bookmark".equals(cmdstr)) {

            Bookmark bm = Main.editor.getSelectedBookmark();
            
            // A null slidehtml marks an ordinary bookmark and any other value a slide, so the
            // matching editor section is opened.
            if (bm.slidehtml == null) {
                Main.editor.showEditBookmarks(bm, false);
                
            } else {
                Main.editor.showEditSlide(bm, false);                
            }
            visualizeSavedStatus();

            // Focus goes to the "when" field of the editor, even for a slide.
            Main.editor.tfWhen.requestFocus();

        } else if ("cancel edit bookmark".equals(cmdstr)) {

            Main.editor.showEditBookmarks(null, false);
            visualizeSavedStatus();

        } else if ("cancel edit slide".equals(cmdstr)) {

            Main.editor.showEditSlide(null, false);
            visualizeSavedStatus();

        } else if ("save slide".equals(cmdstr)) {

            Main.editor.saveEditedSlide();
            visualizeSavedStatus();

        } else if ("save bookmark".equals(cmdstr)) {

            Main.editor.saveEditedBookmark();
            visualizeSavedStatus();

        } else if ("delete bookmark".equals(cmdstr)) {

            String video = Main.data.getCurrentVideo();

            if (Bingford.confirm(Main.i18n.getProperty("confirm.deleteBmk.title"),
                    Main.i18n.getProperty("confirm.deleteBmk.text"), Editor.colFgBookmarks, Editor.colBgBookmarks)) {

                Bookmark bm = Main.editor.getSelectedBookmark();

                // If the bookmark about to be removed is shown read-only in the editor, that view
                // is closed first so it does not show a deleted entry.
                if (Main.editor.isBookmarkShown(bm) == eBookmarkShown.READONLY) {
                    Main.editor.showEditBookmarks(null, true);
                }

                // The bookmark is removed from the list of the current video fetched before the
                // confirmation; updateBookmarks then refreshes the editor's list.
                Main.data.getBookmarks(video).remove(bm);
                Main.editor.updateBookmarks();
            }

            visualizeSavedStatus();
            Main.frame.requestFocus();

            // ----- menu: review

        } else if ("new review".equals(cmdstr)) {

            if (Main.editor.isAnyBookmarkedEdited()) {
                Bingford.message(Main.i18n.getProperty("message.newReview"),
                        Main.i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), Editor.colFgBookmarks,
                        Editor.colBgBookmarks);
                Main.frame.requestFocus();
                return;
            }

            // Unsaved changes are dropped only after the user confirms; declining keeps the
            // current review.
            if (isModified() && !Bingford.confirm(Main.i18n.getProperty("message.newReview"),
                    Main.i18n.getProperty("confirm.dropReviewModifications.text"), Editor.colFgReview,
                    Editor.colBgReview)) {
                Main.frame.requestFocus();
                return;
            }

            if (Main.player.getMediaPlayer().isPlaying()) {
                Main.player.getMediaPlayer().stop();
            }
            // Clearing savedData as well puts the state where isModified reports false for an
            // empty review, so the new review starts without the "* " marker.
            Main.data.clear();
            Main.savedData = null;

            Main.data.setCurrentVideo(null);
            Main.editor.updateReviewData(Main.data);
            
            // A new review has no file yet, so the next "save review" turns into "save review as".
            reviewFile = null;

            showEditor();
            Main.editor.tfReviewName.requestFocus();
            visualizeSavedStatus();

        } else if ("load review".equals(cmdstr)) {

            // keepModifications returns true when the user must first close the editor or declines
            // to drop changes; the load is then cancelled.
            if (keepModifications()) {
                Main.frame.requestFocus();
                return;
            }

            FileDialog dlg = new FileDialog(Main.frame, Main.i18n.getProperty("menu.review.loadReview"),
                    FileDialog.LOAD);

            if (currentReviewFolder != null) {
                dlg.setDirectory(currentReviewFolder.getAbsolutePath());
            }
            // Only files ending in ".review", in any case, are offered; FileDialog may ignore this
            // filter on some platforms.
            dlg.setFilenameFilter((dir, name) -> name.toLowerCase().endsWith(".review"));
            dlg.setVisible(true);
            String filestr = dlg.getFile();

            if (filestr != null) {
                loadReview(dlg.getDirectory() + File.separator + filestr);
            }
            visualizeSavedStatus();
            Main.frame.requestFocus();

        } else if (cmdstr.startsWith("load review:")) {
            if (keepModifications()) {
                Main.frame.requestFocus();
                return;
            }
            loadReview(cmdstr.substring("load review:".length()));

        } else if (cmdstr.startsWith("load recent review:")) {
            if (keepModifications()) {
                Main.frame.requestFocus();
                return;
            }
            String filestr = cmdstr.substring("load recent review:".length());
            File file = new File(filestr);
            // Recent entries may be stored in any form; loadReview resolves the path to its
            // canonical form either way.
            loadReview(file.getAbsolutePath());

        } else if ("save review".equals(cmdstr)) {

            if (Main.editor.isAnyBookmarkedEdited()) {
                Bingford.message(Main.i18n.getProperty("menu.review.saveReview"),
                        Main.i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), Editor.colFgBookmarks,
                        Editor.colBgBookmarks);
                Main.frame.requestFocus();
                return;
            }

            // Without a file yet, saving asks for a name first; "save review as" sets reviewFile
            // and then calls this command again, which reaches the else branch.
            if (reviewFile == null) {
                performCommand("save review as");

            } else {
                try {
                    // Editor fields not yet applied are copied into Main.data first, otherwise the
                    // last edits would be missing from the file.
                    Main.editor.saveReviewData(Main.data);
                    // The model is serialised against the review file path; an
                    // IllegalArgumentException from here is reported below with the
                    // different-volume message.
                    JSONObject jsonReview = Main.data.toJSON(reviewFile);

                    log.info("save review " + reviewFile);
                    try (FileWriter fw = new FileWriter(new File(reviewFile))) {
                        jsonReview.write(fw);
                    }

                    // savedData is rebuilt from exactly the JSON just written, so isModified
                    // afterwards compares against the file on disk and the title loses its "* ".
                    Main.savedData = new Model();
                    Main.savedData.initFromJSON(jsonReview.toString(), reviewFile);
                    visualizeSavedStatus();

                } catch (IllegalArgumentException iae) {
                    // Different-volume failures get their own message; as with every failure here,
                    // the success message and the recent-reviews update are skipped.
                    Bingford.message(Main.i18n.getProperty("error.saveReviewFailed.title"), String
                            .format(Main.i18n.getProperty("error.saveReviewFailedDiffVolume.text"), iae.getMessage()),
                            Editor.colFgReview, Editor.colBgReview);
                    return;

                } catch (Exception e1) {
                    log.err(e1);
                    Bingford.error(Main.i18n.getProperty("error.saveReviewFailed.title"),
                            String.format(Main.i18n.getProperty("error.saveReviewFailed.text"), e1.getMessage()),
                            Editor.colFgReview, Editor.colBgReview);
                    return;
                }

                Bingford.message(Main.i18n.getProperty("menu.review.saveReview"),
                        String.format(Main.i18n.getProperty("message.saveReviewOK.text"), reviewFile),
                        Editor.colFgReview, Editor.colBgReview);

                // Only a successful save puts the file into the recent reviews menu.
                Main.addReviewToRecentReviewsMenu(reviewFile);
                Main.frame.requestFocus();
            }

        } else if ("save review as".equals(cmdstr)) {

            if (Main.editor.isAnyBookmarkedEdited()) {
                Bingford.message(Main.i18n.getProperty("menu.review.saveReview"),
                        Main.i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), Editor.colFgBookmarks,
                        Editor.colBgBookmarks);
                Main.frame.requestFocus();
                return;
            }

            FileDialog dlg = new FileDialog(Main.frame, Main.i18n.getProperty("menu.review.saveReview"),
                    FileDialog.SAVE);

            // The dialog opens in the last review folder, otherwise in the last video folder,
            // otherwise in the FileDialog default.
            if (currentReviewFolder != null) {
                dlg.setDirectory(currentReviewFolder.getAbsolutePath());

            } else if (currentVideoFolder != null) {
                dlg.setDirectory(currentVideoFolder.getAbsolutePath());
            }
            // "review.review" is only the suggested name; the user can type another one.
            dlg.setFile("review.review");
            dlg.setFilenameFilter((dir, name) -> name.toLowerCase().endsWith(".review"));
            dlg.setVisible(true);
            String filestr = dlg.getFile();

            if (filestr != null) {
                File file = new File(dlg.getDirectory() + File.separator + filestr);

                currentReviewFolder = new File(file.getParent());

                reviewFile = file.getAbsolutePath();

                // A name typed without the extension gets ".review" appended, so the file matches
                // the load filter; "notes" becomes "notes.review".
                if (!reviewFile.endsWith(".review")) {
                    reviewFile += ".review";
                }
                // reviewFile is set now, so this call takes the branch that writes the file.
                performCommand("save review");
            }
            Main.frame.requestFocus();

        } else if ("snapshot".equals(cmdstr)) {

            if (Main.data.getCurrentVideo() == null) {
                return;
            }
            takeSnapshot();
            Main.frame.requestFocus();

        } else if ("quit".equals(cmdstr)) {

            if (isModified() && !Bingford.confirm(Main.i18n.getProperty("menu.review.quit"),
                    Main.i18n.getProperty("confirm.dropModificationsQuit.text"), Editor.colFgReview,
                    Editor.colBgReview)) {
                Main.frame.requestFocus();
                return;
            }

            // Quitting is refused while the editor reports running cut threads; the editor is
            // scrolled to its bottom later on the event thread, after the message closes.
            if (Main.editor.cutThreadsRunning()) {
                Bingford.message(Main.i18n.getProperty("menu.review.quit"),
                        Main.i18n.getProperty("message.cutThreadsRunning.text"), Editor.colFgReview,
                        Editor.colBgReview);

                SwingUtilities.invokeLater(() -> {
                    JScrollBar vertical = Main.editor.getVerticalScrollBar();
                    vertical.setValue(vertical.getMaximum());
                });
                return;
            }

            if (Main.player.getMediaPlayer().isPlaying()) {
                Main.player.getMediaPlayer().stop();
            }
            // Playback is stopped, the pipeline is set to NULL to release its resources, and only
            // then is GStreamer deinitialised and the program ended.
            Main.player.getMediaPlayer().setState(State.NULL);
            Gst.deinit();
            Main.exit(0);

            // ----- menu: view

        } else if ("fullscreen".equals(cmdstr)) {
            Main.player.toggleFullScreen();
            Main.frame.requestFocus();

        } else if ("shortcuts".equals(cmdstr)) {

            String html;

            try {
                html = Bingford
                        .resource2String("/html/" + Main.settings.getProperty("general.language") + "/shortcuts.html");
                // Line breaks are removed before the text is shown and %imgurl% is replaced by the
                // URL of the icon on the class path.
                html = html.replace("\n", "").replace("%imgurl%",
                        Controller.class.getResource("/icon/video-camera-padded.png").toString());

            } catch (IOException e1) {
                Bingford.error(Main.i18n.getProperty("menu.help.shortcuts"),
                        String.format(Main.i18n.getProperty("error.showShortcutsFailed.text"), e1.getMessage()),
                        Color.black, Color.lightGray);
                Main.frame.requestFocus();
                return;
            }

            Bingford.message(Main.i18n.getProperty("menu.help.shortcuts"), html, new Color(96, 96, 96), Color.white);

        } else if ("show editor".equals(cmdstr)) {
            toggleEditor();
            Main.frame.requestFocus();

        } else if ("show review".equals(cmdstr)) {
            if (Main.dlgReviewReport != null && Main.dlgReviewReport.isShowing()) {
                Main.dlgReviewReport.toFront();
                return;
            }
            showReviewReport();
            Main.frame.requestFocus();

        } else if ("increase speed".equals(cmdstr)) {

            if (Main.data.getCurrentVideo() == null) {
                return;
            }
            increaseSpeed();

        } else if ("decrease speed".equals(cmdstr)) {

            if (Main.data.getCurrentVideo() == null) {
                return;
            }

            decreaseSpeed();

        } else if (cmdstr.startsWith("rotate ")) {
            rotateVideo(cmdstr);

            // ----- menu: help

        } else if ("show about".equals(cmdstr)) {

            showAbout();

            // ----- menu: settings

        } else if ("settings".equals(cmdstr)) {

            SwingUtilities.invokeLater(() -> {

                // Describes the settings dialog: types gives each key's editor kind ("text" or
                // "singlelist"), options gives the labels shown for a list and values the stored
                // strings at the same index, so "Deutsch" saves "de".
                HashMap<String, String> types = new HashMap<String, String>();
                HashMap<String, String[]> options = new HashMap<String, String[]>();
                HashMap<String, String[]> values = new HashMap<String, String[]>();

                types.put("general.reviewer", "text");
                types.put("general.license", "text");

                types.put("general.language", "singlelist");
                options.put("general.language", new String[] { "Deutsch", "English" });
                values.put("general.language", new String[] { "de", "en" });

                types.put("general.logging", "singlelist");
                options.put("general.logging", new String[] { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" });
                // The logging levels are shown and stored as the same strings, so one array serves
                // as both labels and values.
                values.put("general.logging", options.get("general.logging"));

                types.put("general.fontSize", "text");
                types.put("video.videoExtensions", "text");

                DlgSettings dlgSettings = new DlgSettings(Main.settings, types, options, values);
                dlgSettings.setupGUI();
                dlgSettings.setVisible(true);
            });

            // ----- others

        } else if ("update bmk pos".equals(cmdstr)) {
            // Copies the current playback time into the bookmark editor and shows it as formatted
            // text in its position label.
            long time = Main.player.getMediaPlayer().getTime();
            Main.editor.updatedPosition = time;
            Main.editor.lblPosition.setText(Bingford.sec2Time(time));

        } else if ("remap video".equals(cmdstr)) {

            FileDialog dlg = new FileDialog(Main.frame, Main.i18n.getProperty("message.remapVideo"), FileDialog.LOAD);

            if (currentVideoFolder != null) {
                dlg.setDirectory(currentVideoFolder.getAbsolutePath());
            }
            dlg.setFilenameFilter((dir, name) -> matchExtension(name));
            dlg.setVisible(true);
            String filestr = dlg.getFile();

            if (filestr != null) {

                File file = new File(dlg.getDirectory() + File.separator + filestr);

                if (reviewFile != null) {
                    checkRelativePath(file);
                }

                currentVideoFolder = new File(file.getParent());

                String newvideo = file.getAbsolutePath();
                // The new path is compared as an absolute path; if it is already in the review,
                // the remap ends without a message.
                if (Main.data.getVideos().contains(newvideo)) {
                    // avoid duplicate loading of videos silently
                    return;
                }
                // Moves the bookmarks of the current video to the picked file: the list is taken
                // first, put under the new path, then the old entry is removed and the new path
                // becomes current. Reversing the order would lose the list taken from the old
                // entry.
                List<Bookmark> bmks = Main.data.getBookmarks(Main.data.getCurrentVideo());
                Main.data.getVideos().add(newvideo);
                Main.data.bookmarks.put(newvideo, bmks);

                Main.data.removeVideo(Main.data.getCurrentVideo());
                Main.data.setCurrentVideo(newvideo);
                Main.frame.requestFocus();
            }
        } else if ("goto pos".equals(cmdstr)) {

            if (Main.data.getCurrentVideo() != null) {
                new GotoDialog(Main.player.getMediaPlayer().getTime());
            }

        } else if ("config cut video".equals(cmdstr)) {

            if (Main.data.getCurrentVideo() == null) {
                return;
            }

            // Cutting needs at least one bookmark in the current video; otherwise only a warning
            // is shown.
            if (Main.data.getBookmarks().isEmpty()) {
                Bingford.warning(Main.i18n.getProperty("menu.video.cutVideo"),
                        Main.i18n.getProperty("warning.cutVideNoBmk.text"), Editor.colFgVideos, Editor.colBgVideos);
                Main.frame.requestFocus();
                return;
            }
            SwingUtilities.invokeLater(() -> new VideoCutDialog().setVisible(true));
        }
    }

    private void showAbout() {

        try {
            // Default text for the OS version; on Linux it is replaced by the description line of
            // lsb_release.
            String osversion = "Version <span style=\"color:#1e90ff;\">" + System.getProperty("os.version") + "</span>";

            if (Bingford.isLinux()) {
                
                try {
                    // lsb_release -d prints one line of the form "Description:" followed by the
                    // distribution text; only that first line is read. Any failure, including a
                    // missing command or a null line, ends in the error dialog.
                    Process p = Runtime.getRuntime().exec("lsb_release -d");
                    
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    osversion = in.readLine();
                    p.destroy(); // also closes the process streams
                    // Everything after the first colon, trimmed, is kept and wrapped in the same
                    // coloured span as the default.
                    osversion = osversion.substring(osversion.indexOf(":") + 1).trim();
                    osversion = "<span style=\"color:#1e90ff;\">" + osversion + "</span>";

                } catch (Exception ex) {
                    showAboutFailed(ex);
                    Main.frame.requestFocus();
                    return;
                }
            }
            
            String html = Bingford.resource2String("/html/" + Main.settings.getProperty("general.language") + "/about.html");
            // A licensed copy shows the reviewer name; otherwise a fixed not-licensed text is
            // inserted.
            String licensedStr = Main.licensed ? Main.licensedReviewer : "NICHT LIZENZIERT";
            
            html = html.replace("\n", "").replace("%imgurl%", Controller.class.getResource("/icon/video-camera-padded.png").toString())
                    .replace("%version%", Main.getBuildId())
                    .replace("%gstreamerversion%", Gst.getVersion().toString())
                    .replace("%javaversion%", System.getProperty("java.version"))
                    .replace("%os%", System.getProperty("os.name"))
                    .replace("%os.version%", osversion)
                    .replace("%user%", System.getProperty("user.name"))
                    .replace("%licensed%", licensedStr);

            Bingford.plainMessage(Main.i18n.getProperty("menu.help.about"), html, new Color(96, 96, 96), Color.white);
            
        } catch (IOException e1) {
            showAboutFailed(e1);
        }
        Main.frame.requestFocus();
    }

    private void showAboutFailed(Exception ex) {
        Bingford.error(Main.i18n.getProperty("menu.help.about"),
                String.format(Main.i18n.getProperty("error.showAboutFailed.text"), ex.getMessage()), Color.black,
                Color.lightGray);
        Main.frame.requestFocus();
    }

    // ----- private methods
    
    private boolean keepModifications() {

        // Returns true when the caller must stop: a bookmark or slide is open in the editor, or
        // the review has unsaved changes and the user does not confirm dropping them. false means
        // loading may go on.
        if (Main.editor.isAnyBookmarkedEdited()) {
            Bingford.message(Main.i18n.getProperty("menu.review.loadReview"),
                    Main.i18n.getProperty("message.closeBookmarkEditSectionFirst.text"), Editor.colFgBookmarks,
                    Editor.colBgBookmarks);
            Main.frame.requestFocus();
            return true;
        }

        if (isModified() && !Bingford.confirm(Main.i18n.getProperty("menu.review.loadReview"),
                Main.i18n.getProperty("confirm.dropReviewModifications.text"), Editor.colFgReview, Editor.colBgReview)) {
            Main.frame.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Decides whether the review differs from the last saved or loaded state. The checks run in
     * order: editor edits not yet applied, then a filled model that was never saved, then an empty
     * model with nothing saved (not modified), and only then a full JSON comparison.
     */
    private boolean isModified() {

        // check, if current review was modified

        if (Main.editor.isLocallyModified()) {
            return true;
        }

        // A filled review that was never saved counts as modified without serialising anything.
        if (!Main.data.isEmpty() && Main.savedData == null) {
            return true;
        }

        if (Main.data.isEmpty() && Main.savedData == null) {
            return false;
        }

        try {
            // When this point is reached, savedData is non-null, since both cases with a null
            // savedData returned above; both models are serialised against the same reviewFile so
            // their paths compare alike.
            String datajson = Main.data.toJSON(reviewFile).toString();
            String savedjson = null;

            if (Main.savedData != null) {
                savedjson = Main.savedData.toJSON(reviewFile).toString();
            }
            // Any difference in the JSON text, including key order or formatting produced by
            // toJSON, counts as a change.
            return savedjson != null && !datajson.equals(savedjson);

        } catch (IllegalArgumentException iae) {
            // A model that cannot be serialised against the review file is treated as modified, so
            // it is never silently considered saved.
            return true;
        }
    }

    /**
     * Loads the review and also keeps a second copy as the saved snapshot used by isModified. The
     * first video becomes current; a review with no videos leaves no video current.
     */
    private void loadReview(String filestr) {
        try {
            File file = new File(filestr);
            currentReviewFolder = new File(file.getParent());
            reviewFile = file.getCanonicalPath();
            log.info("loading review " + reviewFile);

            String jsonStr = FileUtils.readFileToString(new File(reviewFile), "UTF-8");
            // Both models are built from the same string read once, so right after loading the
            // JSON comparison in isModified finds them equal.
            Main.data.initFromJSON(jsonStr, reviewFile);

            Main.savedData = new Model();
            Main.savedData.initFromJSON(jsonStr, reviewFile);

            // The editor is filled from the loaded data before a video is made current.
            Main.editor.updateReviewData(Main.data);

            Main.data.setCurrentVideo(Main.data.getVideos().isEmpty() ? null : Main.data.getVideos().get(0));
            
        } catch (IOException e1) {
            Bingford.error(Main.i18n.getProperty("menu.review.loadReview"),
                    String.format(Main.i18n.getProperty("error.loadReviewFailed.text"), e1.getMessage()),
                    Editor.colFgReview, Editor.colBgReview);
            visualizeSavedStatus();
            Main.frame.requestFocus();
            return;
        }
        visualizeSavedStatus();

        Main.frame.requestFocus();
        Main.addReviewToRecentReviewsMenu(reviewFile);
    }

    /**
     * Adds or removes the "* " prefix of the frame title based on isModified. The prefix is
     * checked first, so repeated calls never stack it, and the rest of the title is kept.
     */
    private void visualizeSavedStatus() {

        if (isModified()) {
            if (!Main.frame.getTitle().startsWith("* ")) {
                Main.frame.setTitle("* " + Main.frame.getTitle());
            }
        } else if (Main.frame.getTitle().startsWith("* ")) {
            Main.frame.setTitle(Main.frame.getTitle().substring(2));
        }
    }

    /**
     * Sets a whole new title, prefixed with "* " when the review is modified; used when the base
     * title itself changes.
     */
    public void visualizeSavedStatus(String titleStr) {

        if (isModified()) {
            Main.frame.setTitle("* " + titleStr);
            
        } else {
            Main.frame.setTitle(titleStr);
        }
    }

    /**
     * Prepares a new, unnamed bookmark at the current playback time with empty texts and opens it
     * in the editor. A slide differs only by a non-null slidehtml. If a bookmark already exists at
     * exactly the same time, the user is told its name and nothing is opened.
     */
    private void openBookmarkEditor(boolean isSlide) {

        Bookmark bm = new Bookmark();
        bm.name = null;
        bm.position = Main.player.getMediaPlayer().getTime();

        bm.what = "";
        bm.when = "";
        bm.why = "";
        
        if (isSlide) {
            bm.slidehtml = "";
        }

        // The control bar is moved to the new position before the duplicate check, so it is moved
        // even when no bookmark is created.
        Main.controls.updateBar(bm.position, true);

        List<Bookmark> bmks = Main.data.getBookmarks();

        for (Bookmark bmk : bmks) {

            // Positions must match exactly; a bookmark one millisecond away is accepted.
            if (bmk.position == bm.position) {

                Bingford.message(Main.i18n.getProperty("message.newBmk"),
                        String.format(Main.i18n.getProperty("message.bookmarkAlreadyExistsOnTime"), bmk.name),
                        Editor.colFgBookmarks, Editor.colBgBookmarks);
                Main.editor.tfName.requestFocus();
                return;
            }
        }

        if (isSlide) {
            Main.editor.showEditSlide(bm, false);
            
        } else {
            Main.editor.showEditBookmarks(bm, false);
        }

        // Playback is paused only after the editor opens, so the position stays at the bookmark
        // while it is edited.
        if (Main.player.getMediaPlayer().isPlaying()) {
            Main.player.getMediaPlayer().pause();
        }
        visualizeSavedStatus();
        Main.editor.tfName.requestFocus();
    }

    private void toggleEditor() {

        // show or hide editor section

        int splitPos = Main.splitPane.getDividerLocation();
        int editorSize = Editor.EDITOR_SIZE;

        if (Bingford.isMac()) {
            editorSize = 730;
        }

        // A divider to the right of frame width minus editor width means the editor is hidden or
        // too narrow, so it is opened to full width; otherwise it is pushed to 2000 to hide it.
        // With a frame 1600 wide on a Mac (730), a divider at 1800 moves to 870, and a divider at
        // 870 moves to 2000.
        if (splitPos > Main.frame.getWidth() - editorSize) {
            splitPos = Main.frame.getWidth() - editorSize;

        } else {
            splitPos = 2000;
        }
        Main.splitPane.setDividerLocation(splitPos);
    }

    /**
     * Always opens the editor at its full width, 730 on a Mac and Editor.EDITOR_SIZE elsewhere,
     * whatever the divider position was.
     */
    void showEditor() {

        int editorSize = Editor.EDITOR_SIZE;
        if (Bingford.isMac()) {
            editorSize = 730;
        }
        Main.splitPane.setDividerLocation(Main.frame.getWidth() - editorSize);
    }

    /**
     * Raises the playback rate by 0.2 while the result stays below 2.1, for example 1.0 to 1.2.
     * From 2.0 the step would give 2.2, so it is undone and the rate stays 2.0. The marquee shows
     * the resulting value each time, even when nothing changed.
     */
    private void increaseSpeed() {

        double videoRate = Main.player.getRate();

        if (videoRate > 2.1) {
            videoRate = 2;

        } else {

            videoRate += 0.2;
            if (videoRate < 2.1) {
                Main.player.setRate(videoRate);

            } else {
                videoRate -= 0.2;
            }
        }
        Main.player.showMarquee(String.format(Main.i18n.getProperty("marquee.videoSpeed"), videoRate), Color.white,
                1500);
    }

    /**
     * Lowers the playback rate by 0.2 while the result stays above 0.3, for example 1.0 to 0.8 or
     * 0.6 to 0.4. A rate below 0.5 is not changed, and the marquee shows 0.4.
     */
    private void decreaseSpeed() {

        double videoRate = Main.player.getRate();

        if (videoRate < 0.5) {
            videoRate = 0.4;

        } else {
            videoRate -= 0.2;

            if (videoRate > 0.3) {
                Main.player.setRate(videoRate);

            } else {
                videoRate += 0.2;
            }
        }
        Main.player.showMarquee(String.format(Main.i18n.getProperty("marquee.videoSpeed"), videoRate), Color.white,
                1500);
    }

    /**
     * Commands ending in "left" rotate by -1, any other rotate command by +1; the player is
     * repainted so the new orientation shows at once.
     */
    private void rotateVideo(String cmdstr) {
        if (Main.data.getCurrentVideo() == null) {
            return;
        }
        Main.player.rotate(cmdstr.endsWith("left") ? -1 : +1);
        Main.player.repaint();
        Main.frame.requestFocus();
    }

    /**
     * Builds a 16 by 16 img tag for an icon on the class path, used for the bookmark type in the
     * report.
     */
    private String imgHTML(String imgFile) {
        return "<img src=\"" + Controller.class.getResource(imgFile) +"\" WIDTH='16' HEIGHT='16'>";
    }

    /**
     * Builds the HTML report of the review from the header, CSS, video and bookmark templates of
     * the current language, then shows it in a modal dialog with close and print buttons. Each
     * placeholder such as %title% is replaced by plain text, and newlines in remarks and bookmark
     * texts become <br/>.
     */
    private void showReviewReport() {

        File rf;

        if (reviewFile != null) {
            rf = new File(reviewFile);

        } else {
            // An unsaved review still shows a file name in the report: unsavedReport.review
            // resolved against the working directory.
            rf = new File("unsavedReport.review");
        }

        Model m = Main.data;
        String html;

        try {
            String lang = Main.settings.getProperty("general.language");

            html = Bingford.resource2String("/html/" + lang + "/review-header.html");
            String css = Bingford.resource2String("/html/" + lang + "/review.css");
            String htmlVideo = Bingford.resource2String("/html/" + lang + "/review-video.html");
            String htmlBookmark = Bingford.resource2String("/html/" + lang + "/review-bookmark.html");

            html = html.replace("%css%", "<style>\n" + css + "</style>");
            html = html.replace("%title%", m.reviewTitle);
            html = html.replace("%file%", rf.getAbsolutePath());
            html = html.replace("%date%", m.date);
            html = html.replace("%reviewer%", m.reviewer);
            html = html.replace("%client%", m.client);
            html = html.replace("%remarks%", m.remarks.replace("\n", "<br/>"));

            StringBuilder videos = new StringBuilder();

            for (String video : Main.data.getVideos()) {

                File f = new File(video);

                // Each video adds one copy of the video template; its %bookmarksection%
                // placeholder stays open until that video's bookmarks are built below.
                videos.append(htmlVideo
                        .replace("%imgurl%", Controller.class.getResource("/icon/video-camera.png").toString())
                        .replace("%name%", f.getName()).replace("%file%", f.getAbsolutePath()));

                List<Bookmark> bms = Main.data.getBookmarks(video);
                StringBuilder bookmarks;
                
                // Without bookmarks the section is a heading that also closes the div opened by
                // the video template; with bookmarks the div is closed first and the bookmark
                // entries follow it.
                if (bms.isEmpty()) {

                    bookmarks = new StringBuilder("<h3>" + Main.i18n.getProperty("report.nobookmarks") + "</h3></div>");

                } else {
                    bookmarks = new StringBuilder("</div>");
                    List<Bookmark> bmkList = Main.data.getBookmarks(video);
                    String icons;

                    for (int idx = 0; idx < bmkList.size(); idx++) {
                        
                        Bookmark bm = bmkList.get(idx);

                        // The icon shows the bookmark type: slide if slidehtml is set, else stop
                        // with skip2Next gives the end icon, stop alone the stop icon, autoplay
                        // the start icon, and anything else the simple icon.
                        if (bm.slidehtml == null) {
                        
                            if (bm.stop) {
        
                                if (bm.skip2Next) {
                                    icons = imgHTML("/images/bmkEnd.png");
        
                                } else {
                                    icons = imgHTML("/images/bmkStop.png");
                                }
        
                            } else if (bm.autoplay) {
                                icons = imgHTML("/images/bmkStart.png");
                                
                            } else {
                                icons = imgHTML("/images/bmkSimple.png");
                            }
                            
                        } else {
                            icons = imgHTML("/images/slide.png");
                        }
                        
                        // Index is 1-based in the report, so the first bookmark shows as 1,
                        // matching digit key 1.
                        bookmarks.append(htmlBookmark.replace("%icons%", icons).replace("%index%", String.valueOf(idx + 1))
                                .replace("%name%", bm.name).replace("%pos%", Bingford.sec2Time(bm.position)));
                    
                        // The %when%, %what% and %why% replacements run over the whole builder,
                        // but earlier entries have already lost their placeholders, so only the
                        // entry just appended is affected. An empty text removes its paragraph
                        // entirely.
                        if (bm.when.isEmpty()) {
                            bookmarks = new StringBuilder(bookmarks.toString().replace("%when%", ""));
                            
                        } else {
                            bookmarks = new StringBuilder(bookmarks.toString().replace("%when%",
                                    "  <p>" + Main.i18n.getProperty("report.when") + ": <i>"
                                            + bm.when.replace("\n", "<br/>") + "</i></p>\n"));
                        }

                        if (bm.what.isEmpty()) {
                            bookmarks = new StringBuilder(bookmarks.toString().replace("%what%", ""));

                        } else {
                            bookmarks = new StringBuilder(bookmarks.toString().replace("%what%",
                                    "  <p>" + Main.i18n.getProperty("report.what") + ": <i>"
                                            + bm.what.replace("\n", "<br/>") + "</i></p>\n"));
                        }

                        if (bm.why.isEmpty()) {
                            bookmarks = new StringBuilder(bookmarks.toString().replace("%why%", ""));

                        } else {
                            bookmarks = new StringBuilder(bookmarks.toString().replace("%why%",
                                    "  <p>" + Main.i18n.getProperty("report.why") + ": <i>"
                                            + bm.why.replace("\n", "<br/>") + "</i></p>\n"));
                        }
                    }
                }
                // Replaced over the whole accumulated text, which at this point holds only one
                // open %bookmarksection%: the one of the video just appended.
                videos = new StringBuilder(videos.toString().replace("%bookmarksection%", bookmarks.toString()));
            }
            html = html.replace("%videosection%", videos.toString());

        } catch (IOException e1) {
            Bingford.error(Main.i18n.getProperty("menu.review.showReport"),
                    String.format(Main.i18n.getProperty("error.showReportFailed.text"), e1.getMessage()),
                    Editor.colFgBookmarks, Editor.colBgBookmarks);
            return;
        }

        Main.dlgReviewReport = new JDialog();
        Main.dlgReviewReport.getContentPane().setBackground(Color.gray);
        Main.dlgReviewReport.getContentPane().setLayout(new GridBagLayout());
        Main.dlgReviewReport.setPreferredSize(new Dimension(600, 800));
        // The dialog is application-modal and on top, so the main window cannot be used while the
        // report is open; setVisible at the end blocks until it closes.
        Main.dlgReviewReport.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        Main.dlgReviewReport.setAlwaysOnTop(true);

        // Escape closes and disposes the dialog and clears Main.dlgReviewReport, which "show
        // review" checks to reuse an open report. It is added to both the dialog and the text
        // pane, since the pane usually has the focus.
        KeyAdapter keyAdp = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {

                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    Main.dlgReviewReport.setVisible(false);
                    Main.dlgReviewReport.dispose();
                    Main.dlgReviewReport = null;
                    Main.frame.requestFocus();
                }
            }
        };

        Main.dlgReviewReport.addKeyListener(keyAdp);

        JTextPane lbl = new JTextPane();
        lbl.setContentType("text/html");
        lbl.setText(html);
        lbl.setCaretPosition(0);
        lbl.setOpaque(true);
        lbl.setEditable(false);
        lbl.setCaretPosition(0);
        lbl.addKeyListener(keyAdp);

        // In an unlicensed copy the text pane gets no highlighter, so a selection is not shown.
        if (!Main.licensed) {
            lbl.setHighlighter(null);
        }

        // The report fills row 0 across three columns and takes all extra space; the buttons sit
        // in row 1 with no vertical weight, close at column 0 and print at column 2.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;

        JScrollPane pane = new JScrollPane(lbl);
        pane.setPreferredSize(new Dimension(600, 800));
        Main.dlgReviewReport.add(pane, gbc);

        JButton btnClose = new JButton(Main.i18n.getProperty("btn.close"));

        btnClose.addActionListener(e -> {
            Main.dlgReviewReport.setVisible(false);
            Main.dlgReviewReport.dispose();
            Main.dlgReviewReport = null;
        });

        gbc.gridy = 1;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        Main.dlgReviewReport.add(btnClose, gbc);

        JButton btnPrintReview = new JButton(Main.i18n.getProperty("btn.print"));

        // Printing requires a license. printComponent returns null on success, and the dialog is
        // then closed; a PrinterAbortException means the print dialog was cancelled and is
        // ignored.
        btnPrintReview.addActionListener(e -> {

            if (!Main.licensed) {
                Bingford.warning(Main.i18n.getProperty("menu.review.showReport"),
                        Main.i18n.getProperty("warning.showReportNoLicense.text"), Color.black, Color.lightGray);
                return;
            }

            PrinterException result = printComponent(lbl);
            if (result == null) {
                Bingford.message(Main.i18n.getProperty("message.printReport.title"),
                        Main.i18n.getProperty("message.printReportOK.text"), Editor.colFgReview, Editor.colBgReview);
                Main.dlgReviewReport.setVisible(false);
                Main.dlgReviewReport.dispose();
                Main.dlgReviewReport = null;

            } else if (!(result instanceof PrinterAbortException)) {
                // Any other printer error is shown with its message and the report stays open for
                // another try.
                Bingford.error(Main.i18n.getProperty("message.printReport.title"),
                        String.format(Main.i18n.getProperty("error.printReportFailed.text"), result.getMessage()),
                        Editor.colFgReview, Editor.colBgReview);
            }
        });
        gbc.gridx = 2;
        Main.dlgReviewReport.add(btnPrintReview, gbc);

        Main.dlgReviewReport.setBackground(Editor.colBgReview);
        Bingford.colorizeSimple(Main.dlgReviewReport.getContentPane(), Editor.colFgReview, Editor.colBgReview, false);

        Main.dlgReviewReport.pack();

        // Scrolls back to the top once the dialog is visible, because setting the text and packing
        // may leave the view scrolled down. Queued before the modal dialog blocks this call.
        SwingUtilities.invokeLater(() -> {
            lbl.setCaretPosition(0);
            pane.getVerticalScrollBar().setValue(0);
            pane.repaint();
        });
        Main.dlgReviewReport.setVisible(true);
    }

    /**
     * Prints the component over several pages. Instead of throwing, it returns null after a
     * successful print, a new PrinterAbortException when the user cancels the print dialog, or the
     * PrinterException raised by print.
     */
    private PrinterException printComponent(java.awt.Component component) {

        PrinterJob pj = PrinterJob.getPrinterJob();
        pj.setJobName("Review " + reviewFile);

        PrintComponentOnMultiPage util = new PrintComponentOnMultiPage(component, pj);

        // The same print parameters go to the dialog and to print, so settings chosen in the
        // dialog apply to the job.
        if (!pj.printDialog(util.getPrintParams())) {
            return new PrinterAbortException();
        }
        try {
            pj.print(util.getPrintParams());
            return null;

        } catch (java.awt.print.PrinterException ex) {
            return ex;
        }
    }

    /**
     * Every document change, insert, remove or attribute change, goes through changedUpdate, which
     * only refreshes the "* " title marker; the data itself is read by isModified through the
     * editor.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        visualizeSavedStatus();
    }
}
