/*
 * Background job that writes a new video holding only the kept parts of the source, then adds it
 * with remapped bookmarks to the project. The constructor turns the dialog's delete flags into
 * kept time ranges, each with its offset in the output, and shifts the bookmarks to match. run
 * asks for the output name, registers itself with the editor, and then copies every grabbed frame
 * whose timestamp falls in a kept range to a recorder, at the shifted time. The editor polls the
 * status, percent and message methods while the copy runs. abortProcess sets a flag that the frame
 * loop checks on each frame.
 */
package org.et.mmplayer;

import java.awt.FileDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * The status getters read fields that run writes, without synchronization, from the editor thread.
 */
public class VideoCutThread extends Thread {
    private Logger                log;
    /**
     * The current frame's position divided by 1000, refreshed at most once per second of video.
     */
    private long                  cutProcessPointer;

    /**
     * Timestamp of the frame being processed, as the grabber reports it; getPercent compares it
     * with videoLength.
     */
    long                          timestamp;
    long                          videoLength;

    /**
     * Stays 0 until run has a target file and has registered the job, so a non-zero value marks
     * the job as started.
     */
    private long                  startedProcess   = 0;
    private boolean               processEnded     = false;
    private boolean               processAborted   = false;
    private Throwable             processError     = null;

    private String                videoFile;
    private String                saveFile;
    private FFmpegFrameGrabber    grabber;
    /**
     * The same array as the dialog's deleteSegments, not a copy.
     */
    private boolean[]             segments;

    // each entry: { start, end, length, offset in cut video }, in microseconds
    List<long[]>                  aggSegments      = new ArrayList<>();
    private List<Bookmark>        bmks             = Main.data.getBookmarks();
    /**
     * Copies of the bookmarks with positions moved to their place in the cut video; they replace
     * the output file's bookmarks when the job ends.
     */
    private List<Bookmark>        newBmk;

    VideoCutThread(String videoFile, VideoCutDialog dlg, long videoLength) {
        this.videoFile = (new File(videoFile)).getAbsolutePath();
        this.videoLength = videoLength;
        this.newBmk = new ArrayList<>(bmks.size());
        segments = dlg.deleteSegments;
        cutProcessPointer = 0;
        // Walks the flags in runs. A deleted span followed by another deleted span keeps only the
        // two seconds around the bookmark between them. A run of kept spans becomes one range from
        // 1000 ms before the bookmark that opens it to 1000 ms after the bookmark that closes it.
        int segidx = 0;
        final int seglen = segments.length;
        long offset = 0;
        long[] data;
        while (segidx < seglen) {
            if (segments[segidx]) {
                if ((segidx + 1 < seglen) && (segments[segidx + 1])) {
                    // For a bookmark at 10000 this keeps 9000 to 11000, and the running offset
                    // grows by 2000.
                    data = new long[] { bmks.get(segidx).position - 1000, bmks.get(segidx).position + 1000, 2000, offset };
                    offset += 2000;
                    // Bookmark positions are milliseconds; multiplying by 1000 turns every entry
                    // into microseconds, the units used by the frame timestamps.
                    data[0] *= 1000;
                    data[1] *= 1000;
                    data[2] *= 1000;
                    data[3] *= 1000;
                    aggSegments.add(data);
                }
                segidx++;
                continue;
            }
            int segplayidx = segidx;
            while (segplayidx < seglen) {
                if (segments[segplayidx]) {
                    break;
                }
                segplayidx++;
            }
            // A run that starts at the first span begins at time 0 rather than before a bookmark.
            final long segstart = (segidx == 0) ? 0 : (bmks.get(segidx - 1).position - 1000);
            long segend;
            if (segplayidx == seglen) {
                segend = videoLength;
            } else {
                // Example with bookmarks at 10000 and 30000 and flags true, false, true: the run
                // at index 1 ends at index 2, so the range is 9000 to 31000, of length 22000, at
                // offset 0.
                segend = bmks.get(segplayidx - 1).position + 1000;
            }
            data = new long[] { segstart, segend, segend - segstart, offset };
            data[0] *= 1000;
            data[1] *= 1000;
            data[2] *= 1000;
            data[3] *= 1000;
            offset += segend - segstart;
            aggSegments.add(data);
            // Goes on at the deleted span that ended the run, which may keep the zone after it.
            segidx = segplayidx;
        }
        for (final Bookmark bmk : bmks) {
            final Bookmark nb = new Bookmark(bmk);
            for (final long[] data2 : aggSegments) {
                // A bookmark inside a kept range moves by the range's start minus its offset:
                // 30000 in the range 9000 to 31000 at offset 0 becomes 21000. Bookmarks outside
                // every range keep their position.
                if ((nb.position >= (data2[0] / 1000)) && (nb.position <= (data2[1] / 1000))) {
                    nb.position = nb.position - (data2[0] / 1000) + (data2[3] / 1000);
                }
            }
            newBmk.add(nb);
        }
        log = Logger.get("VideoCutThread");
    }

    /**
     * Short codes, checked in order of precedence: error, aborted, ended, started, new.
     */
    String getThreadStatus() {
        if (processError != null) {
            return "err";
        }
        if (processAborted) {
            return "abr";
        }
        if (processEnded) {
            return "end";
        }
        if (startedProcess != 0) {
            return "ong";
        }
        return "new";
    }
    /**
     * Same precedence as getThreadStatus, except that a job not yet started also reports the
     * ongoing icon.
     */
    String getThreadStatusIcon() {
        if (processError != null) {
            return "cutError";
        }
        if (processAborted) {
            return "cutAborted";
        }
        if (processEnded) {
            return "cutEnded";
        }
        if (startedProcess != 0) {
            return "cutOngoing";
        }
        return "cutOngoing";
    }

    String getOrigVideoFile() {
        return videoFile;
    }

    String getSaveFile() {
        return saveFile;
    }

    /**
     * Example: timestamp 30,000,000 against videoLength 120,000,000 gives 25.
     */
    int getPercent() {
        if (processEnded) {
            return 100;
        }
        if (processAborted) {
            return 0;
        }
        return (int) Math.round(timestamp * 100.0 / videoLength);
    }

    /**
     * Blocks the caller until run has seen the flag and returned; an interrupt while waiting ends
     * the wait silently.
     */
    void abortProcess() {
        processAborted = true;
        processError = null;
        try {
            join();
        } catch (final InterruptedException e) {
        }
    }

    String getStatusString() {
        if (processEnded) {
            return Main.i18n.getProperty("videoCut.text.finishedSuccessfully");
        }
        if (processAborted) {
            if (processError == null) {
                return Main.i18n.getProperty("videoCut.text.abortedByUser");
            }
            // The message is appended to the failure text and closed with a parenthesis.
            return Main.i18n.getProperty("videoCut.text.failed") + processError.getMessage() + ")";
        }
        String progress;
        final long now = System.currentTimeMillis();
        int percent = getPercent();
        long remaining = 0;
        if (percent > 0) {
            // Remaining time scales elapsed wall time by the ratio of unprocessed to processed
            // video. For example, 20000 ms elapsed at a quarter done gives 60000 ms, which is
            // shown as minutes and seconds.
            remaining = Math.round((now - startedProcess) * ((double) (videoLength - timestamp) / timestamp));
        }
        // Near the end, with at least 95 percent done and at most a second left, a finalizing
        // message replaces the estimate.
        if ((remaining <= 1000) && (percent >= 95)) {
            progress = String.format(Main.i18n.getProperty("videoCut.text.processFinalizing"), percent);
        } else {
            String timestr;
            if (remaining < 60000) {
                timestr = String.format(Main.i18n.getProperty("videoCut.text.seconds"), remaining / 1000);
            } else {
                timestr = String.format(Main.i18n.getProperty("videoCut.text.minutesNSeconds"), remaining / 60000, remaining % 60000 / 1000);
            }
            progress = String.format(Main.i18n.getProperty("videoCut.text.processrunning"), percent) +
                    ((remaining > 1000) && (percent > 5) ? Main.i18n.getProperty("videoCut.text.estRemaining") + timestr : "");
        }
        return progress;
    }

    @Override
    public void run() {
        // The file dialog is modal, so this thread waits at setVisible until the user chooses a
        // name or cancels.
        final FileDialog dlg = new FileDialog(Main.frame, Main.i18n.getProperty("videocut.title.saveCutVideoFilename"), FileDialog.SAVE);
        if (Main.ctrl.currentVideoFolder != null) {
            dlg.setDirectory(Main.ctrl.currentVideoFolder.getAbsolutePath());
        }
        final int lastDot = videoFile.lastIndexOf('.');
        // The proposed name puts -CUT before the last extension: /v/a.mp4 becomes /v/a-CUT.mp4.
        saveFile = videoFile.substring(0, lastDot) + "-CUT" + videoFile.substring(lastDot);
        dlg.setFile(saveFile);
        dlg.setFilenameFilter((dir, name) -> Main.ctrl.matchExtension(name));
        dlg.setVisible(true);
        saveFile = dlg.getFile();
        if (saveFile == null) {
            log.warn("User aborted cut thread, no file specified");
            Main.frame.requestFocus();
            return;
        }
        saveFile = new File(dlg.getDirectory(), saveFile).getPath();

        // An output path that is already a project video is refused before any work starts.
        if (Main.data.getVideos().contains(saveFile)) {
            Bingford.error(Main.i18n.getProperty("videoCut.title"),
                    String.format(Main.i18n.getProperty("error.videoCutAlreadyInProject.text"), saveFile), Editor.colFgVideos,
                    Editor.colBgVideos);
            Main.frame.requestFocus();
            return;
        }
        // Registers the job with the editor before timing starts, so status polling sees it as
        // ongoing from here on.
        Main.editor.addCutThread(this);
        Main.frame.requestFocus();
        startedProcess = System.currentTimeMillis();
        FFmpegFrameRecorder recorder = null;
        try {
            grabber = new FFmpegFrameGrabber(videoFile);

            grabber.start();
            File out = new File(saveFile);
            // For WMV3 input the output gets an extra .mp4 suffix and the MPEG-4 recorder codec;
            // the name shown to the user is extended accordingly.
            if (grabber.getVideoCodec() == avcodec.AV_CODEC_ID_WMV3) {
                saveFile += ".mp4";
                out = new File(saveFile);
                recorder = new FFmpegFrameRecorder(out, grabber.getImageWidth(), grabber.getImageHeight(), grabber.getAudioChannels());
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            } else {
                recorder = new FFmpegFrameRecorder(out, grabber.getImageWidth(), grabber.getImageHeight(), grabber.getAudioChannels());
                recorder.setVideoCodec(grabber.getVideoCodec());
            }
            // If start fails, it is released and a new recorder with the same video codec is built
            // with a 48000 Hz sample rate; a second failure reaches the outer catch.
            try {
                recorder.start();
            } catch (final Exception exc) {
                log.warn(exc);
                log.warn("FFMPEG Recorder failed, retrying with sample rate 48khz");
                int videoCodec = recorder.getVideoCodec();
                recorder.release();
                recorder = new FFmpegFrameRecorder(out, grabber.getImageWidth(), grabber.getImageHeight(), grabber.getAudioChannels());
                recorder.setVideoCodec(videoCodec);
                recorder.setSampleRate(48000);
                recorder.start();
            }
            final long maxTime = grabber.getLengthInTime();
            long lastMsg = 0;
            Frame frame;
            // The loop ends at the end of the stream, or at the first frame whose timestamp passes
            // the grabber's reported length. Both audio and image frames are grabbed.
            while (((frame = grabber.grabFrame(true, true, true, false)) != null) && ((timestamp = grabber.getTimestamp()) <= maxTime)) {
                if (processAborted) {
                    processError = null;
                    Main.editor.cbCutThreadAborted();
                    log.err("Cut thread aborted on user request!");
                    Main.frame.requestFocus();
                    // Returning here still runs the finally block, which releases grabber and
                    // recorder.
                    return;
                }
                if (lastMsg < timestamp) {
                    cutProcessPointer = timestamp / 1000L;

                    Main.editor.updateCutThreadStatus();
                    // The status update is throttled to one per second of video, since timestamps
                    // are in microseconds.
                    lastMsg = timestamp + 1000000L;
                }
                // Each frame is written at most once, into the first range that holds it. A frame
                // at 10,000,000 in the range 9,000,000 to 31,000,000 at offset 0 is written at
                // 1,000,000.
                for (final long[] data : aggSegments) {
                    if ((timestamp >= data[0]) && (timestamp <= data[1])) {
                        try {
                            log.trace("recording frame " + timestamp + " to " + (timestamp - data[0] + data[3]));
                            recorder.setTimestamp(timestamp - data[0] + data[3]);
                            recorder.record(frame);
                        } catch (final Throwable fex) {
                            log.info("Error while cutting video " + fex.getMessage());
                            if (avutil.av_log_get_level() <= avutil.AV_LOG_DEBUG) {
                                fex.printStackTrace();
                            }
                        }
                        break;
                    }
                    log.trace("skipping frame " + timestamp);
                }
            }
            log.info("Cut video job processed for " + videoFile);
        } catch (final Throwable t) {
            // Any failure while opening, starting or copying marks the job as both failed and
            // aborted before the editor is told; the error dialog is shown on the event thread.
            processError = t;
            processAborted = true;
            Main.editor.cbCutThreadAborted();
            log.err(t);
            SwingUtilities.invokeLater(() -> {
                Bingford.error(Main.i18n.getProperty("videoCut.title"),
                        String.format(Main.i18n.getProperty("error.videoCutFailed.text"), t.getMessage()),
                        Editor.colFgVideos, Editor.colBgVideos);
                Main.frame.requestFocus();
            });
            return;
        } finally {
            releaseGrabberNRecorder(recorder);
        }
        log.info("Adding cut video to review");
        // Holds the final path, including a .mp4 suffix added for WMV3 input.
        final String svf = saveFile;
        // processEnded is set before the editor callback, so status queries from that callback
        // already report the end.
        processEnded = true;
        Main.editor.cbCutThreadEnded();
        SwingUtilities.invokeLater(() -> {
            // Project changes run on the event thread: the output's bookmark list is replaced with
            // the remapped copies, then the video is added.
            Main.data.getBookmarks(svf).clear();
            Main.data.getBookmarks(svf).addAll(newBmk);
            Main.data.getVideos().add(svf);
            Main.editor.addVideo(svf, false);
            Main.frame.requestFocus();
            log.info("Cut video thread ended");
        });
    }

    /**
     * Grabber and recorder are released in separate try blocks, so a failure in the first does not
     * skip the second. The recorder is null when the failure came before it was created.
     */
    private void releaseGrabberNRecorder(FFmpegFrameRecorder recorder) {
        try {
            grabber.stop();
            grabber.close();
            // Waits one second between closing and releasing.
            Bingford.sleep(1000);
            grabber.release();
            grabber = null;
        } catch (final Throwable th) {
            log.warn("Closing recorder & grabber failed");
            log.warn(th);
        }
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.close();
                Bingford.sleep(1000);
                recorder.release();
            }
        } catch (final Throwable th) {
            log.warn("Releasing recorder & grabber failed");
            log.warn(th);
        }
    }
}
