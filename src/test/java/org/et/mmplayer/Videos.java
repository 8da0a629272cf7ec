/*
 * Renders each frame as one flat colour whose hue steps evenly round the colour wheel and pairs it
 * with one frame's worth of a sine tone, so each frame looks different from the last and playback
 * can be seen from the colour.
 */
package org.et.mmplayer;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ShortBuffer;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/** Writes short test videos with JavaCV: MPEG-4 video, a 440 Hz tone, the container by the file name. */
class Videos {

    /**
     * SAMPLES is the audio that goes with one video frame: 44100 / 25 = 1764 samples.
     */
    static final int WIDTH = 320, HEIGHT = 240, FPS = 25, RATE = 44100, SAMPLES = RATE / FPS;

    /** an MP4 file with AAC sound */
    static File make(File file, int seconds) throws Exception {
        return make(file, seconds, AV_CODEC_ID_AAC);
    }

    static File make(File file, int seconds, int audioCodec) throws Exception {
        file.getParentFile().mkdirs();
        // The last argument is the audio channel count, 1 for mono.
        try (FFmpegFrameRecorder rec = new FFmpegFrameRecorder(file, WIDTH, HEIGHT, 1)) {
            rec.setVideoCodec(AV_CODEC_ID_MPEG4);
            rec.setFrameRate(FPS);
            rec.setAudioCodec(audioCodec);
            rec.setSampleRate(RATE);
            rec.start();
            Java2DFrameConverter conv = new Java2DFrameConverter();
            BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
            short[] samples = new short[SAMPLES];
            for (int i = 0; i < seconds * FPS; i++) {
                Graphics2D g = img.createGraphics();
                // Hue is the frame's fraction of the clip: 4 seconds give 100 frames and frame 50
                // gets hue 0.5; saturation and brightness are 1, so no frame is dark.
                g.setColor(Color.getHSBColor(i / (float) (seconds * FPS), 1f, 1f));
                g.fillRect(0, 0, WIDTH, HEIGHT);
                g.dispose();
                rec.record(conv.convert(img));
                for (int s = 0; s < SAMPLES; s++) {
                    // The phase uses the sample's index in the whole clip, so the tone runs on
                    // without a jump between frames; 8000 is the peak amplitude of the 16-bit
                    // samples.
                    samples[s] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * SAMPLES + s) / RATE));
                }
                // Each call hands over one frame's 1764 mono samples at 44100 Hz.
                rec.recordSamples(RATE, 1, ShortBuffer.wrap(samples));
            }
            rec.stop();
        }
        return file;
    }
}
