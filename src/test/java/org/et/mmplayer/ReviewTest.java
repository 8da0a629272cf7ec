/*
 * Saves, clears and reloads review files through the UI and checks both the JSON written to disk
 * and the state restored into Main.data and the editor fields. The unsaved state is read from the
 * frame title, and each save goes through saveAs, which answers the file chooser and then the
 * confirmation, in that order.
 */
package org.et.mmplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Review files: save, new, load, recent reviews and the unsaved marker. */
class ReviewTest {

    /**
     * Reads a named text field's current text on the event thread, since Swing components should
     * not be read from the test thread.
     */
    private static String field(String field) throws Exception {
        return App.onEdt(() -> ((JTextComponent) App.named(field)).getText());
    }

    /**
     * While the review has unsaved changes, the frame title starts with an asterisk and a space.
     */
    private static boolean unsaved() {
        return Main.frame.getTitle().startsWith("* ");
    }

    /** "save review as" into the file, answering the file dialog and the message that follows */
    private static void saveAs(File review) throws Exception {
        App.cmd("save review as");
        App.choose(review);
        // The confirmation must name the chosen path, which shows the review went to that file.
        String text = App.answer(Main.i18n.getProperty("btn.ok"));
        assertTrue(text.contains(review.getPath()), text);
    }

    @Test
    void reviewIsSavedWithRelativePathsAndLoadedBack() throws Exception {
        App.fresh();
        File dir = new File(App.home, "review");
        // Both videos sit in a subfolder of the review's folder, so the saved paths become
        // media/one.mp4 and media/two.mp4, relative to the review.
        File v1 = Videos.make(new File(dir, "media/one.mp4"), 4);
        File v2 = Videos.make(new File(dir, "media/two.mp4"), 4);
        App.load(v1);
        // A Stop bookmark at 1000 ms, which the JSON holds as stop true and skip2next false.
        Bookmark bm = App.bookmark(1000, "cut", "Stop", "at the start", "a jump", "too fast");
        App.load(v2);
        // One right rotation of the second video is stored as rotation 1 under its relative path.
        App.cmd("rotate right");
        App.type("editor.review.tfTitle", "Trailer");
        App.type("editor.review.tfClient", "Studio");
        App.type("editor.review.tfDate", "2026-12-12");
        App.type("editor.review.taRemarks", "two clips");
        assertTrue(unsaved());

        File review = new File(dir, "trailer.review");
        saveAs(review);
        assertFalse(unsaved());
        JSONObject json = new JSONObject(Files.readString(review.toPath()));
        // The videos array keeps the load order; bookmarks and rotations are keyed by the same
        // relative paths.
        assertEquals(List.of("media/one.mp4", "media/two.mp4"), json.getJSONArray("videos").toList());
        JSONObject saved = json.getJSONObject("bookmarks").getJSONArray("media/one.mp4").getJSONObject(0);
        assertEquals(List.of("cut", "at the start", "a jump", "too fast", 1000L, true, false),
                List.of(saved.getString("name"), saved.getString("when"), saved.getString("what"), saved.getString("why"),
                        saved.getLong("position"), saved.getBoolean("stop"), saved.getBoolean("skip2next")));
        assertEquals(1, json.getJSONObject("rotations").getInt("media/two.mp4"));
        assertEquals(List.of("Trailer", "Studio", "2026-12-12", "two clips"),
                List.of(json.getString("title"), json.getString("client"), json.getString("date"), json.getString("remarks")));

        App.dropChanges("new review");
        assertEquals("", field("editor.review.tfTitle"));
        // A new review empties the title and the video list.
        assertEquals(0, (int) App.onEdt(() -> Main.editor.lstVideos.getModel().getSize()));

        App.dropChanges("load review:" + review.getPath());
        // Loading a review plays its first video.
        App.playing(v1);
        assertEquals(List.of("Trailer", "Studio", "2026-12-12", "two clips"), List.of(field("editor.review.tfTitle"),
                field("editor.review.tfClient"), field("editor.review.tfDate"), field("editor.review.taRemarks")));
        // On load the relative paths are resolved against the review's folder, back to the full
        // paths of v1 and v2.
        assertEquals(List.of(v1.getPath(), v2.getPath()), Main.data.getVideos());
        assertEquals(2, (int) App.onEdt(() -> Main.editor.lstVideos.getModel().getSize()));
        Bookmark loaded = Main.data.getBookmarks(v1.getPath()).get(0);
        assertEquals(List.of(bm.name, bm.position, bm.why), List.of(loaded.name, loaded.position, loaded.why));
        assertEquals(1, Main.data.getRotation(v2.getPath()));
        // A freshly loaded review counts as saved, and it becomes the newest recent review.
        assertFalse(unsaved());
        assertEquals(review.getPath(), App.newestRecentReview());
    }

    @Test
    void reviewWithoutVideosLoadsAndTypingMarksItUnsaved() throws Exception {
        App.fresh();
        assertFalse(unsaved());
        App.type("editor.review.tfTitle", "Nothing yet");
        assertTrue(unsaved());
        File review = new File(App.home, "review/empty.review");
        saveAs(review);
        assertFalse(unsaved());

        App.dropChanges("new review");
        App.type("editor.review.tfTitle", "Another");
        saveAs(new File(App.home, "review/another.review"));
        App.dropChanges("new review");
        // Saving another review in between means the first one must move back to the top of the
        // recent list when it is loaded again.
        App.dropChanges("load review:" + review.getPath());
        // A review with no videos still restores its title.
        assertEquals("Nothing yet", field("editor.review.tfTitle"));
        assertEquals(review.getPath(), App.newestRecentReview());
        assertFalse(unsaved());
    }
}
