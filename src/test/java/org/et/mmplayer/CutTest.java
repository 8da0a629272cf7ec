/*
 * Drives the cut as a user would, on the shared program that App starts. Bookmarks are added
 * through the edit box, the cut dialog's span flags are changed by a click on its bar, the target
 * is chosen in the file dialog, and the written file, the review's video list, the shifted
 * bookmark positions and the list of cut threads are then checked.
 */
package org.et.mmplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.JProgressBar;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.Test;

/** Cutting a video between its bookmarks with FFmpeg. */
class CutTest {

    @Test
    void keptSpansAreWrittenAndJoinTheReviewWithShiftedBookmarks() throws Exception {
        // The review is emptied first, so the later count of two videos covers only this video and
        // its cut.
        App.fresh();
        File video = Videos.make(new File(App.home, "cut/scene.mp4"), 10);
        App.load(video);
        App.bookmark(3000, "first", "Simple");
        App.bookmark(4000, "second", "Simple");
        App.bookmark(7000, "third", "Simple");

        App.cmd("config cut video");
        // There are three bookmarks, at 3, 4 and 7 s, and the dialog starts with the first and
        // last of its four spans marked for deletion.
        VideoCutDialog dlg = (VideoCutDialog) App.waitFor(App::showingDialog, 10);
        assertArrayEquals(new boolean[] { true, false, false, true }, dlg.deleteSegments);
        // a click between the second and the third bookmark marks that span for deletion too
        JProgressBar bar = App.find(dlg, JProgressBar.class, b -> true);
        App.onEdt(() -> {
            // The x is 55 % of the bar's width, which on the 10 s video is 5.5 s, between the
            // bookmarks at 4 s and 7 s.
            MouseEvent click = new MouseEvent(bar, MouseEvent.MOUSE_CLICKED, 0, 0, bar.getWidth() * 55 / 100, 5, 1, false);
            for (MouseListener l : bar.getMouseListeners()) {
                l.mouseClicked(click);
            }
            return null;
        });
        assertArrayEquals(new boolean[] { true, false, true, true }, dlg.deleteSegments);
        File target = new File(App.home, "cut/kept.mp4");
        // The dialog's button labelled with the cut title starts the cut, and then a file dialog
        // asks for the target.
        App.answer(Main.i18n.getProperty("videoCut.title"));
        App.choose(target);

        // kept: 2-5 s around the first two bookmarks and 6-8 s around the third
        String cut = App.waitFor(() -> Main.data.getVideos().stream()
                .filter(v -> v.equals(target.getPath())).findFirst().orElse(null), 60);
        // The kept spans give 3 s + 2 s = 5 s. The bookmarks at 3000 and 4000 lose the 2000 cut
        // before them, giving 1000 and 2000; the one at 7000 lies 1000 into the second span, after
        // the first span's 3000, giving 4000.
        assertEquals(List.of(1000L, 2000L, 4000L),
                Main.data.getBookmarks(cut).stream().map(b -> b.position).collect(Collectors.toList()));
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(target)) {
            grabber.start();
            // getLengthInTime is in microseconds, so dividing by 1e6 gives seconds.
            assertEquals(5.0, grabber.getLengthInTime() / 1e6, 0.3);
        }
        JList<?> cutList = App.find(Main.editor, JList.class,
                l -> l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof VideoCutThread);
        // The list's last entry is the thread of this cut.
        VideoCutThread thread = (VideoCutThread) cutList.getModel().getElementAt(cutList.getModel().getSize() - 1);
        assertEquals("end", thread.getThreadStatus());
        assertEquals(100, thread.getPercent());
        assertTrue(cutList.isShowing());

        // the video being cut, chosen as the target, is refused and stays as it is
        byte[] before = Files.readAllBytes(video.toPath());
        App.cmd("config cut video");
        App.answer(Main.i18n.getProperty("videoCut.title"));
        App.choose(video);
        assertTrue(App.answer(Main.i18n.getProperty("btn.ok")).contains(video.getPath()));
        // Two videos: the source and its cut; the refused cut added none.
        assertEquals(2, Main.data.getVideos().size());
        assertArrayEquals(before, Files.readAllBytes(video.toPath()));
    }

    @Test
    void videoWithoutBookmarksIsNotCut() throws Exception {
        App.fresh();
        App.load(Videos.make(new File(App.home, "cut/plain.mp4"), 3));
        App.cmd("config cut video");
        // Trimmed because text() ends each message with a newline.
        assertEquals(Main.i18n.getProperty("warning.cutVideNoBmk.text"), App.answer(Main.i18n.getProperty("btn.ok")).trim());
        App.idle();
        assertNull(App.showingDialog());
    }
}
