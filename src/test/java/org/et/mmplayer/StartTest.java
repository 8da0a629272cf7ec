/*
 * Starts the app once and checks what the first start leaves behind: a settings.ini with every
 * listed key, German as the default language, two log files, a four-menu bar and the split pane
 * holding player and editor. It then checks which start video is current and that the picture at
 * the frame centre keeps changing.
 */
package org.et.mmplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startWritesSettingsShowsWindowAndPlaysTheGivenVideo() throws Exception {
        App.start();
        Properties ini = new Properties();
        ini.load(new FileInputStream(new File(App.configFolder(App.home), "settings.ini")));
        for (String key : new String[] { "general.reviewer", "general.license", "general.language", "general.fontSize",
                "general.logging", "ui.logging", "video.videoExtensions" }) {
            assertNotNull(ini.getProperty(key), key);
        }
        assertEquals("de", ini.getProperty("general.language"));
        File[] logs = App.configFolder(App.home).listFiles((d, n) -> n.endsWith(".log"));
        assertEquals(2, logs.length);

        JMenuBar bar = Main.frame.getJMenuBar();
        assertEquals(4, bar.getMenuCount());
        String[] keys = { "menu.review", "menu.view", "menu.video", "menu.help" };
        for (int i = 0; i < 4; i++) {
            assertEquals(Main.i18n.getProperty(keys[i]), bar.getMenu(i).getText());
        }
        assertTrue(Main.splitPane.isAncestorOf(Main.player) && Main.splitPane.isAncestorOf(Main.editor));
        assertTrue(Main.frame.getContentPane().isAncestorOf(Main.controls));
        assertTrue(!Main.licensed);

        // of the two videos given, the second plays, and the window still answers
        String video = App.startVideo.getCanonicalPath();
        // The started video is the list entry at index 1, and it is also the current video and the
        // end of the title.
        assertEquals(video, App.onEdt(() -> Main.editor.lstVideos.getModel().getElementAt(1)));
        assertEquals(video, Main.data.getCurrentVideo());
        assertTrue(Main.frame.getTitle().endsWith(">> " + video));
        // Test videos change hue every frame, so a change of the centre colour within the wait
        // shows the video is playing.
        int colour = App.waitFor(App::frame, 20).getRGB(Videos.WIDTH / 2, Videos.HEIGHT / 2);
        App.waitFor(() -> App.frame().getRGB(Videos.WIDTH / 2, Videos.HEIGHT / 2) != colour, 10);
        App.idle();
    }
}
