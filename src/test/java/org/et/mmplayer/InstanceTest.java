/*
 * Checks parts that stand beside the main window. A second start in its own JVM must hand its
 * video over and end. FFMpegPlayer must paint a decoded frame, finish its audio thread and stop
 * the first file's decoding when a second is given. A popup must hide after its timeout. The
 * start-up request to the stats host must carry the user, the reviewer and the agent.
 */
package org.et.mmplayer;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_PCM_S16LE;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.Test;

/** Second instance, FFMpegPlayer, TranslucentPopup and the start-up statistics request. */
class InstanceTest {

    @Test
    void secondStartHandsItsVideoToTheRunningProgramAndEnds() throws Exception {
        App.start();
        File video = Videos.make(new File(App.home, "second/second.mp4"), 3);
        // Main itself runs in the new JVM with the same home; run throws unless that JVM ends with
        // status 0 within 120 s.
        Child.run(App.home, false, Main.class.getName(), video.getPath());
        App.waitFor(() -> Main.data.getVideos().contains(video.getCanonicalPath()), 20);
        App.playing(video);
    }

    @Test
    void ffmpegPlayerPaintsDecodedFramesAndPlaysTheSound() throws Exception {
        App.start();
        // The sound is 16-bit little-endian PCM, the sample layout AudioThread writes to its line.
        File video = Videos.make(new File(App.home, "ffmpeg/pcm.mkv"), 2, AV_CODEC_ID_PCM_S16LE);
        FFMpegPlayer player = new FFMpegPlayer();
        assertTrue(player.playMedia(video.getPath()));
        // The audio thread is looked up by its class among all live threads.
        Thread audio = App.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof AudioThread).findFirst().orElse(null), 10);
        App.waitFor(() -> player.frameImage, 10);
        BufferedImage painted = App.onEdt(() -> {
            BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            player.setSize(40, 30);
            player.paint(img.getGraphics());
            return img;
        });
        // A TYPE_INT_RGB image starts black, so a non-zero colour at the centre means the player
        // painted there.
        assertNotEquals(0, painted.getRGB(20, 15) & 0xffffff);
        // AudioThread ends only once eof is set and its queue is empty; for a 2 s video, 20 s
        // leaves room.
        audio.join(20000);
        assertFalse(audio.isAlive());

        // A file that does not exist gives false.
        assertFalse(new FFMpegPlayer().playMedia(new File(App.home, "ffmpeg/missing.mkv").getPath()));

        // a second file given while the first still plays ends the first one's decoding
        File longer = Videos.make(new File(App.home, "ffmpeg/long.mkv"), 30, AV_CODEC_ID_PCM_S16LE);
        assertTrue(player.playMedia(longer.getPath()));
        FFmpegFrameGrabber first = player.grabber;
        assertTrue(player.playMedia(video.getPath()));
        // The first grabber's format context becoming null shows that its decoding has ended.
        App.waitFor(() -> first.getFormatContext() == null, 10);
    }

    @Test
    void popupHidesItselfAfterItsTimeout() throws Exception {
        App.start();
        // The 500 ms timeout is well inside the 5 s wait below.
        TranslucentPopup popup = App.onEdt(() -> new TranslucentPopup("Saved", Color.white, 500));
        assertTrue(popup.isShowing());
        App.waitFor(() -> !popup.isShowing(), 5);
    }

    @Test
    void startCallsHomeOnceWithUserReviewerAndUnlicensedAgent() throws Exception {
        App.start();
        // All tests share one program start, so the first request App's loopback server recorded
        // is the start-up call.
        String request = App.waitFor(() -> App.statsRequests.isEmpty() ? null : App.statsRequests.get(0), 10);
        // URLEncoder turns the spaces into '+'. App records the URI, a space and the User-Agent,
        // so " UNLICENSED " checks how the agent begins.
        assertTrue(request.startsWith("/callinghome.php?user="
                + URLEncoder.encode(System.getProperty("user.name"), StandardCharsets.UTF_8) + "&rev="
                + URLEncoder.encode("Demo modus / NICHT LIZENSIERT!", StandardCharsets.UTF_8) + " UNLICENSED "), request);
    }
}
