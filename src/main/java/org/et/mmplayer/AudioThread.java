package org.et.mmplayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Plays the 16-bit samples that FFMpegPlayer's GrabberThread queues, at the grabber's sample rate
 * and channel count, until eof is set and the queue is empty. Without a sound line the samples are
 * still taken from the queue.
 */
class AudioThread extends Thread {

	final Queue<ShortBuffer> audioBuffer = new ConcurrentLinkedQueue<>();
	volatile boolean eof = false;

	private final int sampleRate;
	private final int channels;
	private final Logger log = Logger.get("AudioThread");

	AudioThread(FFmpegFrameGrabber grabber) {
		sampleRate = grabber.getSampleRate();
		channels = grabber.getAudioChannels();
		setDaemon(true);
	}

	@Override
	public void run() {
		SourceDataLine line = null;
		try {
			// 16-bit signed little-endian samples; the bytes written below have to use the same
			// order.
			AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
			line = AudioSystem.getSourceDataLine(format);
			line.open(format);
			line.start();
		} catch (Exception e) {
			log.warn("No sound line for " + sampleRate + " Hz, " + channels + " channels: " + e.getMessage());
			line = null;
		}
		// Ends only once eof is set and the queue is empty, so samples queued before eof are still
		// played.
		while (!eof || !audioBuffer.isEmpty()) {
			ShortBuffer samples = audioBuffer.poll();
			if (samples == null) {
				// The queue is polled, so an empty queue waits 10 ms before the next try.
				Bingford.sleep(10);
				continue;
			}
			if (line != null) {
				// Two bytes per sample: 1024 queued samples become 2048 bytes.
				ByteBuffer bytes = ByteBuffer.allocate(samples.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
				// The duplicate is read, so the queued buffer's own position stays as it was.
				bytes.asShortBuffer().put(samples.duplicate());
				line.write(bytes.array(), 0, bytes.capacity());
			}
		}
		if (line != null) {
			// Drain so the last written samples are heard before the line closes.
			line.drain();
			line.close();
		}
	}
}
