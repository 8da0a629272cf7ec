package org.et.mmplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JList;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.Test;

/** Cutting a video between its bookmarks with FFmpeg (J13). */
class CutTest {

    @Test
    void keptSpanIsWrittenAndJoinsTheReviewWithShiftedBookmarks() throws Exception {
        App.fresh();
        File video = Videos.make(new File(App.home, "j13/scene.mp4"), 10);
        App.load(video);
        App.bookmark(3000, "first", "Simple");
        App.bookmark(6000, "second", "Simple");

        App.cmd("config cut video");
        VideoCutDialog dlg = (VideoCutDialog) App.waitFor(App::showingDialog, 10);
        assertArrayEquals(new boolean[] { true, false, true }, dlg.deleteSegments);
        File target = new File(App.home, "j13/kept.mp4");
        App.answer(Main.i18n.getProperty("videoCut.title"));
        App.choose(target);

        String cut = App.waitFor(() -> Main.data.getVideos().stream()
                .filter(v -> new File(v).equals(target)).findFirst().orElse(null), 60);
        assertEquals(1000, Main.data.getBookmarks(cut).get(0).position);
        assertEquals(4000, Main.data.getBookmarks(cut).get(1).position);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(target)) {
            grabber.start();
            assertEquals(5.0, grabber.getLengthInTime() / 1e6, 0.3);
        }
        JList<?> cutList = App.find(Main.editor, JList.class,
                l -> l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof VideoCutThread);
        VideoCutThread thread = (VideoCutThread) cutList.getModel().getElementAt(cutList.getModel().getSize() - 1);
        assertEquals("end", thread.getThreadStatus());
        assertEquals(100, thread.getPercent());
        assertTrue(cutList.isShowing());

        // a target that is already a video of the review is refused
        App.cmd("config cut video");
        App.answer(Main.i18n.getProperty("videoCut.title"));
        App.choose(target);
        assertTrue(App.answer(Main.i18n.getProperty("btn.ok")).contains(target.getName()));
        assertEquals(2, Main.data.getVideos().size());
    }

    @Test
    void videoWithoutBookmarksIsNotCut() throws Exception {
        App.fresh();
        App.load(Videos.make(new File(App.home, "j13/plain.mp4"), 3));
        App.cmd("config cut video");
        assertEquals(Main.i18n.getProperty("warning.cutVideNoBmk.text"), App.answer(Main.i18n.getProperty("btn.ok")).trim());
        App.idle();
        assertNull(App.showingDialog());
    }
}
