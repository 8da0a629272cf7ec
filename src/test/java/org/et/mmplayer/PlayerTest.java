/*
 * Drives the main window through keys and commands on the shared program: the video list and
 * stepping between its videos, deleting a video, remapping one that has moved, bookmark order and
 * refusals, playback that pauses or skips at bookmarks, and then snapshot, go to, rotation, speed
 * and view. Each test starts with App.fresh(), except that the last one also leaves the speed at
 * 1.0.
 */
package org.et.mmplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Videos, bookmarks, snapshot, go to, rotation, speed and view. */
class PlayerTest {

    /**
     * The player's position in milliseconds, polled by waitFor.
     */
    private static long time() {
        return Main.player.getMediaPlayer().getTime();
    }

    private static String current() {
        return Main.data.getCurrentVideo();
    }

    @Test
    void videosAreListedSteppedThroughDeletedAndRemapped() throws Exception {
        App.fresh();
        File a = Videos.make(new File(App.home, "videos/a.mp4"), 4);
        File b = Videos.make(new File(App.home, "videos/b.mp4"), 6);
        App.load(a);
        App.load(b);
        // The paths stand as given, in load order.
        assertEquals(List.of(a.getPath(), b.getPath()), Main.data.getVideos());
        assertEquals(2, App.onEdt(() -> Main.editor.lstVideos.getModel().getSize()));
        // The controls show the 6 s length as hours, minutes, seconds and milliseconds.
        assertEquals("00:00:06.000", App.waitFor(() -> App.find(Main.controls, JLabel.class,
                l -> "00:00:06.000".equals(l.getText())), 10).getText());
        // The info labels fill after loading, so the test waits for the video label before it
        // reads the audio one.
        App.waitFor(() -> Main.editor.lblVideoInfo.getText().contains("MPEG-4"), 10);
        assertTrue(Main.editor.lblAudioInfo.getText().contains("AAC"));

        // PAGE_UP goes to the previous listed video and PAGE_DOWN to the next.
        App.key(KeyEvent.VK_PAGE_UP, 0);
        App.playing(a);
        App.key(KeyEvent.VK_PAGE_DOWN, 0);
        App.playing(b);

        App.seek(2000);
        // Right steps 50 ms (2000 to 2050), shift+right 1000 ms (to 3050), and left back 50 ms (to
        // 3000).
        App.key(KeyEvent.VK_RIGHT, 0);
        App.waitFor(() -> time() == 2050, 5);
        App.key(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK);
        App.waitFor(() -> time() == 3050, 5);
        App.key(KeyEvent.VK_LEFT, 0);
        App.waitFor(() -> time() == 3000, 5);

        App.cmd("delete video");
        assertEquals(Main.i18n.getProperty("confirm.deleteVideo.text"), App.answer(Main.i18n.getProperty("btn.yes")).trim());
        assertEquals(List.of(a.getPath()), Main.data.getVideos());

        // a listed video that has gone missing leads to remap, which keeps its bookmarks
        App.load(a);
        Bookmark bm = App.bookmark(1000, "kept", "Simple");
        File moved = new File(App.home, "videos/moved.mp4");
        // After the rename, the listed path no longer exists.
        assertTrue(a.renameTo(moved));
        App.cmd("load video:" + a.getPath());
        // Loading the missing path shows a message naming it; after OK, a file dialog asks where
        // it went.
        assertTrue(App.answer(Main.i18n.getProperty("btn.ok")).contains(a.getPath()));
        App.choose(moved);
        assertEquals(List.of(moved.getPath()), Main.data.getVideos());
        // The very same Bookmark object now belongs to the new path.
        assertEquals(List.of(bm), Main.data.getBookmarks(moved.getPath()));
        App.waitFor(() -> moved.getPath().equals(current()) && Main.player.getMediaPlayer().isPlaying(), 10);
    }

    @Test
    void bookmarksAreOrderedRefusedJumpedToAndStopOrSkipPlayback() throws Exception {
        App.fresh();
        App.load(Videos.make(new File(App.home, "bookmarks.mp4"), 8));
        // Added out of order, to check the sorting below.
        Bookmark end = App.bookmark(2000, "end", "End", "today", "a cut", "too long");
        Bookmark one = App.bookmark(1000, "one", "Simple");
        Bookmark three = App.bookmark(3500, "three", "Simple");
        Bookmark stop = App.bookmark(5000, "stop", "Stop");
        Bookmark start = App.bookmark(6000, "start", "Start");
        // Sorted by position: 1000, 2000, 3500, 5000, 6000.
        assertEquals(List.of(one, end, three, stop, start), Main.data.getBookmarks());
        assertEquals(List.of(2000L, "today", "a cut", "too long"), List.of(end.position, end.when, end.what, end.why));
        // End sets stop and skip2Next, Stop sets only stop, and Start sets autoplay.
        assertTrue(end.stop && end.skip2Next && stop.stop && !stop.skip2Next && start.autoplay && !three.stop);

        // an empty name and a second bookmark at the same time are refused
        App.seek(2500);
        App.key(KeyEvent.VK_PLUS, 0);
        App.waitFor(() -> Main.editor.getEditedBookmark(), 5);
        App.onEdt(() -> { Main.editor.tfName.setText(""); return null; });
        App.cmd("save bookmark");
        assertEquals(Main.i18n.getProperty("message.saveBmkNoName.text"), App.answer(Main.i18n.getProperty("btn.ok")).trim());
        // A refused save keeps the edit box open until Escape.
        assertNotNull(Main.editor.getEditedBookmark());
        App.key(KeyEvent.VK_ESCAPE, 0);
        assertEquals(null, Main.editor.getEditedBookmark());
        App.seek(3500);
        // At 3500 "three" already exists, so "+" shows a message naming it instead of the edit
        // box.
        App.key(KeyEvent.VK_PLUS, 0);
        assertTrue(App.answer(Main.i18n.getProperty("btn.ok")).contains("three"));
        assertEquals(5, Main.data.getBookmarks().size());

        // digit 1 jumps to the first; playing pauses at the end bookmark, resuming jumps to the next,
        // and playing on pauses at the stop bookmark
        App.key(KeyEvent.VK_1, 0);
        // Digit 1 is the first bookmark in position order, at 1000.
        App.waitFor(() -> time() == 1000, 5);
        App.key(KeyEvent.VK_SPACE, 0);
        App.waitFor(() -> Main.player.getMediaPlayer().isPlaying(), 5);
        App.waitFor(() -> !Main.player.getMediaPlayer().isPlaying(), 10);
        // 300 ms leaves room for the check that runs while playing.
        assertTrue(Math.abs(time() - 2000) < 300, "paused at " + time());
        // reaching a bookmark selects it, and the selection jumps to it: both are done first, here
        // and at the stop bookmark
        App.waitFor(() -> App.onEdt(() -> Main.editor.getSelectedBookmark()) == end, 5);
        App.idle();
        // Each idle waits for all that was queued before it, so the second one also covers what
        // the first round queued.
        App.idle();
        // Resuming at the end bookmark skips to "three" at 3500, then plays on to "stop" at 5000.
        App.key(KeyEvent.VK_SPACE, 0);
        App.waitFor(() -> App.onEdt(() -> Main.editor.getSelectedBookmark()) == three, 5);
        App.waitFor(() -> App.onEdt(() -> Main.editor.getSelectedBookmark()) == stop, 10);
        App.waitFor(() -> !Main.player.getMediaPlayer().isPlaying(), 5);
        App.idle();
        App.idle();
        assertTrue(Math.abs(time() - 5000) < 300, "paused at " + time());

        // the selected bookmark is edited and then deleted
        App.cmd("edit bookmark");
        App.type("editor.bookmarks.edit.taWhy", "jerky");
        App.cmd("save bookmark");
        // Saving writes into the same Bookmark object that the list holds.
        assertEquals("jerky", stop.why);
        App.cmd("delete bookmark");
        App.answer(Main.i18n.getProperty("btn.yes"));
        assertEquals(List.of(one, end, three, start), Main.data.getBookmarks());
    }

    @Test
    void snapshotGoToRotationSpeedAndView() throws Exception {
        App.fresh();
        File v = Videos.make(new File(App.home, "player/v.mp4"), 6);
        App.load(v);

        App.seek(1000);
        App.cmd("snapshot");
        // The name is the video's file name, a dash and the sec2Time text with ':' and '.' turned
        // into '_', plus .png, in the video's folder.
        String name = v.getName() + "-" + Bingford.sec2Time(time()).replace(':', '_').replace('.', '_') + ".png";
        BufferedImage img = ImageIO.read(App.waitFor(() -> new File(v.getParentFile(), name).exists()
                ? new File(v.getParentFile(), name) : null, 5));
        // The snapshot has the video's full size.
        assertEquals(List.of(Videos.WIDTH, Videos.HEIGHT), List.of(img.getWidth(), img.getHeight()));

        App.cmd("goto pos");
        JFormattedTextField field = App.find(App.waitFor(App::showingDialog, 5), JFormattedTextField.class, f -> true);
        App.onEdt(() -> { field.setText("00:00:01.500"); return null; });
        // Enter in the field applies the typed time.
        App.press(field, KeyEvent.VK_ENTER, 0);
        App.waitFor(() -> App.showingDialog() == null, 5);
        App.waitFor(() -> time() == 1500, 5);
        App.cmd("goto pos");
        // Escape closes the box without moving, so the time stays at 1500.
        App.press(App.find(App.waitFor(App::showingDialog, 5), JFormattedTextField.class, f -> true), KeyEvent.VK_ESCAPE, 0);
        App.waitFor(() -> App.showingDialog() == null, 5);
        assertEquals(1500, time());

        App.cmd("rotate right");
        App.cmd("rotate left");
        App.cmd("rotate left");
        // Right, then left twice, is one left turn net; 3 matches -1 taken modulo 4.
        assertEquals(3, Main.data.getRotation(v.getPath()));

        App.cmd("increase speed");
        App.cmd("increase speed");
        // From 1.0, two steps of 0.2 give 1.4.
        assertEquals(1.4, Main.player.getRate(), 1e-9);
        for (int i = 0; i < 6; i++) {
            App.cmd("decrease speed");
        }
        // Five decreases already reach 0.4 (1.4 - 5 × 0.2); the sixth leaves it there, so 0.4 is
        // the floor.
        assertEquals(0.4, Main.player.getRate(), 1e-9);
        // Three increases bring 0.4 back to 1.0 for the tests that follow on the same program.
        for (int i = 0; i < 3; i++) {
            App.cmd("increase speed");
        }

        int shown = Main.splitPane.getDividerLocation();
        App.cmd("show editor");
        // "show editor" toggles the divider, so a second call puts it back.
        assertNotEquals(shown, Main.splitPane.getDividerLocation());
        App.cmd("show editor");
        assertEquals(shown, Main.splitPane.getDividerLocation());
        App.cmd("fullscreen");
        assertEquals(JFrame.MAXIMIZED_BOTH, Main.frame.getExtendedState());
        // The player is still paused from the seek; the view commands did not start it.
        assertFalse(Main.player.getMediaPlayer().isPlaying());
    }
}
