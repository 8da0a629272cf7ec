/*
 * Drives the running player through three UI checks: a saved review shown as a report and printed
 * without a licence, the shortcuts and about texts, and a slide made in the slide editor. Each
 * test resets or starts the app through App, acts with App's command and dialog helpers, and reads
 * Swing state on the event thread.
 */
package org.et.mmplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Pattern;

import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

/** The review report, the help dialogs and slides. */
class ReportHelpSlideTest {

    /**
     * Matches any marker between percent signs, such as %a.b%; finding one means a text template
     * left a value unfilled.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[a-z.]+%");

    @Test
    void reportShowsTheReviewAndPrintAnswersWithTheLicenceWarning() throws Exception {
        App.fresh();
        File v = Videos.make(new File(App.home, "report/scene.mp4"), 4);
        App.load(v);
        // Bookmark at 2000 ms, which the report must show formatted as 00:00:02.000.
        App.bookmark(2000, "Jump", "Simple", "in the second shot", "the horizon tilts", "camera moved");
        App.type("editor.review.tfTitle", "Scene review");
        File review = new File(App.home, "report/scene.review");
        App.cmd("save review as");
        App.choose(review);
        // Saving ends with a message box that has to be closed before the next command can run.
        App.answer(Main.i18n.getProperty("btn.ok"));

        App.cmd("show review");
        Dialog report = App.waitFor(App::showingDialog, 10);
        JTextPane pane = App.find(report, JTextPane.class, p -> true);
        // The document text holds only what the reader sees, without markup, so the plain values
        // are checked against it.
        String shown = App.onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
        for (String s : new String[] { "Scene review", review.getPath(), "scene.mp4", "Jump", "00:00:02.000", "in the second shot",
                "the horizon tilts", "camera moved", Main.licensedReviewer }) {
            assertTrue(shown.contains(s), s);
        }
        // getText gives the full HTML source, so a marker left inside markup would be found as
        // well.
        assertFalse(PLACEHOLDER.matcher(App.onEdt(pane::getText)).find());

        App.click(report, Main.i18n.getProperty("btn.print"));
        // Without a licence, Print shows this warning; App.answer returns the dialog's text,
        // trimmed here of surrounding whitespace.
        assertEquals(Main.i18n.getProperty("warning.showReportNoLicense.text"),
                App.answer(Main.i18n.getProperty("btn.ok")).trim());
        App.answer(Main.i18n.getProperty("btn.close"));
    }

    @Test
    void shortcutsAndAboutHaveEveryPlaceholderFilled() throws Exception {
        App.start();
        App.cmd("shortcuts");
        String shortcuts = App.answer(Main.i18n.getProperty("btn.ok"));
        // Shortcuts are listed with their modifier as a prefix, so the keys appear as +K and +F10.
        assertTrue(shortcuts.contains("+K") && shortcuts.contains("+F10"));
        assertFalse(PLACEHOLDER.matcher(shortcuts).find(), shortcuts);

        App.cmd("show about");
        String about = App.answer(Main.i18n.getProperty("btn.ok"));
        // The about text must name the build, the running Java version, the user name and the
        // unlicensed state.
        for (String s : new String[] { Main.getBuildId(), "1.22", System.getProperty("java.version"),
                System.getProperty("user.name"), "Debian", "NICHT LIZENZIERT" }) {
            assertTrue(about.contains(s), s);
        }
        assertFalse(PLACEHOLDER.matcher(about).find(), about);
    }

    @Test
    void slideTypedInTheEditorIsSavedAndShownOverTheVideo() throws Exception {
        App.fresh();
        App.load(Videos.make(new File(App.home, "slide.mp4"), 4));
        App.seek(1000);
        App.cmd("add slide");
        // The slide editor is not showing at once after the command, so the test polls until it
        // is.
        App.waitFor(() -> Editor.slideEditor != null && Editor.slideEditor.isShowing(), 10);
        // All Swing changes run on the event thread; Apply takes the typed text and the name into
        // a new bookmark.
        App.onEdt(() -> {
            JTextPane text = Editor.slideEditor.getEkitCore().getTextPane();
            text.setCaretPosition(1);
            text.replaceSelection("Welcome to the review");
            Editor.slideEditor.tfBmkName.setText("Intro");
            Editor.slideEditor.btnApply.doClick();
            return null;
        });
        // The bookmark is not there at once after Apply, so the test polls until the first one
        // exists.
        Bookmark slide = App.waitFor(() -> Main.data.getBookmarks().isEmpty() ? null : Main.data.getBookmarks().get(0), 5);
        assertEquals("Intro", slide.name);
        // The new slide is a stop bookmark, and its saved HTML keeps the page's style block as
        // well as the typed text.
        assertTrue(slide.stop && slide.slidehtml.contains("Welcome to the review") && slide.slidehtml.contains("</style>"));
        assertFalse(Editor.slideEditor.isShowing());
        // The main window must be usable again once the slide editor has closed.
        assertTrue(Main.frame.isEnabled());

        // Key 1 without modifiers is sent, then a fixed pause gives the player time to redraw
        // before the capture.
        App.key(java.awt.event.KeyEvent.VK_1, 0);
        Thread.sleep(1800);
        BufferedImage shown = App.onEdt(() -> {
            // Painting into an offscreen image reads what the player draws, whatever covers the
            // window on screen.
            BufferedImage img = new BufferedImage(Main.player.getWidth(), Main.player.getHeight(), BufferedImage.TYPE_INT_RGB);
            Main.player.paint(img.getGraphics());
            return img;
        });
        // Test videos fill each frame with a fully bright, saturated colour, so a black centre
        // pixel (alpha masked off) cannot come from the video frame itself.
        assertEquals(0, shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 2) & 0xffffff);
    }
}
