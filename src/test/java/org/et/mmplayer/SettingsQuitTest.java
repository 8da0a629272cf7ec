/*
 * Covers the settings dialog (its search filter, the refusal of bad values, and what applying a
 * new language, log level and licence does to the UI and settings.ini) and the recent reviews that
 * last across separate program runs. The dialog test works on the live app through App. The quit
 * test starts the program repeatedly through Child.run with its own temporary home, then reads the
 * settings.ini and the log those runs leave behind.
 */
package org.et.mmplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The settings dialog, quitting and the log files. */
class SettingsQuitTest {

    /**
     * The reviewer name that replaces the typed one when the licence is not accepted.
     */
    private static final String DEMO_REVIEWER = "Demo modus / NICHT LIZENSIERT!";

    /** the field that the label of the setting stands for */
    private static Component field(Dialog d, String setting) {
        // Finds the label by its translated text and returns the component set with setLabelFor,
        // so lookups follow whatever language is loaded at call time.
        String label = Main.i18n.getProperty("settingsdlg." + setting);
        return App.find(d, JLabel.class, l -> label.equals(l.getText())).getLabelFor();
    }

    private static void set(Dialog d, String setting, String text) throws Exception {
        App.onEdt(() -> { ((JTextField) field(d, setting)).setText(text); return null; });
    }

    /**
     * Reads settings.ini from the config folder of the given home, which lets the quit test
     * inspect a home other than App.home.
     */
    private static Properties ini(File home) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(App.configFolder(home), "settings.ini"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    void settingsAreFilteredCheckedAppliedAndSaved() throws Exception {
        App.start();
        // a review loaded before the change of language stays among the recent reviews
        File review = new File(App.home, "settings/recent.review");
        review.getParentFile().mkdirs();
        // A minimal review, with an empty videos array and an empty bookmarks object, is enough to
        // load.
        Files.writeString(review.toPath(), new JSONObject().put("videos", new JSONArray()).put("bookmarks", new JSONObject()).toString());
        App.dropChanges("load review:" + review.getPath());
        App.cmd("settings");
        Dialog d = App.waitFor(App::showingDialog, 10);
        // The filter is found as an empty, editable text field 20 columns wide.
        JTextField filter = App.find(d, JTextField.class, f -> f.getText().isEmpty() && f.isEditable() && f.getColumns() == 20);
        App.onEdt(() -> {
            filter.setText("mk");
            // setText fires no key events, so the field's key listeners are called by hand with a
            // typed character to make the filter run.
            for (KeyListener l : filter.getKeyListeners()) {
                l.keyTyped(new KeyEvent(filter, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'v'));
            }
            return null;
        });
        // Filtering on mk leaves the video extensions setting visible and hides the general ones.
        assertTrue(field(d, "video.videoExtensions").isVisible());
        assertFalse(field(d, "general.reviewer").isVisible());
        assertFalse(field(d, "general.language").isVisible());
        // Clearing the text and sending a backspace to the first listener brings the hidden
        // settings back.
        App.onEdt(() -> { filter.setText(""); filter.getKeyListeners()[0].keyTyped(new KeyEvent(filter,
                KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\b')); return null; });
        assertTrue(field(d, "general.reviewer").isVisible());
        assertEquals(System.getProperty("user.name"), ((JTextField) field(d, "general.user")).getText());
        // The user field shows the system user name and cannot be edited.
        assertFalse(field(d, "general.user").isEnabled());

        // The file's bytes are kept to prove that a refused value writes nothing.
        byte[] before = Files.readAllBytes(new File(App.configFolder(App.home), "settings.ini").toPath());
        set(d, "general.fontSize", "40");
        App.click(d, Main.i18n.getProperty("btn.ok"));
        App.idle();
        // A font size of 40 is refused: the dialog stays open and settings.ini is unchanged byte
        // for byte.
        assertTrue(d.isShowing());
        assertArrayEquals(before, Files.readAllBytes(new File(App.configFolder(App.home), "settings.ini").toPath()));

        set(d, "general.fontSize", "14");
        set(d, "general.reviewer", "Anna");
        set(d, "general.license", "0123456789abcdef");
        // Combo boxes are set on the event thread; the language is chosen by its display name.
        App.onEdt(() -> {
            ((JComboBox<?>) field(d, "general.language")).setSelectedItem("English");
            ((JComboBox<?>) field(d, "general.logging")).setSelectedItem("WARN");
            return null;
        });
        App.click(d, Main.i18n.getProperty("btn.ok"));
        // The licence key given is not accepted, so OK brings up a message about demo mode before
        // the dialog closes.
        App.waitFor(() -> App.showingDialog(c -> c instanceof javax.swing.JOptionPane), 10);
        assertTrue(App.answer("OK").contains("demo mode"));
        App.waitFor(() -> !d.isShowing(), 5);

        // Switching to English relabels the second menu and the review buttons at once, and the
        // review loaded earlier stays newest among the recent reviews.
        assertEquals("View", Main.frame.getJMenuBar().getMenu(1).getText());
        assertEquals(review.getPath(), App.newestRecentReview());
        assertEquals("New review", App.<javax.swing.JButton>named("editor.review.btnNew").getText());
        assertFalse(Main.licensed);
        // The typed reviewer is replaced by the demo name both in memory and in settings.ini, and
        // the language is stored as its code en, not as English.
        assertEquals(DEMO_REVIEWER, Main.licensedReviewer);
        Properties ini = ini(App.home);
        assertEquals(List.of("14", "en", "WARN", DEMO_REVIEWER), List.of(ini.getProperty("general.fontSize"),
                ini.getProperty("general.language"), ini.getProperty("general.logging"), ini.getProperty("general.reviewer")));
    }

    @Test
    void quitEndsTheProgramAndSavesTheRecentReviewsThatTheNextStartListsAndTheLogGrows() throws Exception {
        // A temporary home keeps these runs apart from the home the other tests share.
        File home = Files.createTempDirectory("mmplayer-quit").toFile();
        Videos.make(new File(home, "clip.mp4"), 3);
        File review = new File(home, "kept.review");
        Files.writeString(review.toPath(), new JSONObject().put("title", "Kept").put("videos", new JSONArray().put("clip.mp4"))
                .put("bookmarks", new JSONObject()).toString());

        // a quit with no recent review: the next start lists none
        Child.run(home, true, Child.class.getName(), new File(home, "clip.mp4").getPath());
        assertEquals(List.of(), Child.run(home, false, Child.class.getName()));

        Child.run(home, true, Child.class.getName(), review.getPath());
        // Quitting with the review loaded stores its canonical path under recentReviews.
        assertEquals(review.getCanonicalPath(), ini(home).getProperty("recentReviews"));

        assertEquals(List.of(review.getCanonicalPath()), Child.run(home, false, Child.class.getName()));
        File log = App.configFolder(home).listFiles((dir, n) -> n.endsWith(".log") && !n.endsWith("-err.log"))[0];
        // Each of the four runs writes one start line to the same log, so a count of 4 shows the
        // log is appended to rather than replaced; the -err.log file is left out.
        assertEquals(4, Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("INFO Main Starting ")).count());
    }
}
