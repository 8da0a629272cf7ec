/*
 * Shows a media file's video frames in this panel while passing its audio samples to a separate
 * playback thread. playMedia opens an FFmpegFrameGrabber, stores it in the shared grabber field
 * and starts a GrabberThread for it. That thread reads frames until the stream ends, a read fails,
 * or a later playMedia call replaces the field. Image frames become frameImage and trigger a
 * repaint, and sample frames are queued on an AudioThread. paint runs on the Swing thread and
 * reads frameImage while the grabber thread writes it.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.ShortBuffer;

import javax.swing.JPanel;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class FFMpegPlayer extends JPanel {
	
	/**
	 * volatile so that a running GrabberThread sees a grabber installed by a later playMedia call
	 * and leaves its loop.
	 */
	volatile FFmpegFrameGrabber grabber;
	
	@Override
	public void paint(Graphics g) {
		// Stays null until the first video frame has been converted, so the placeholder text shows
		// before and between media.
		if(this.frameImage==null) {
			g.setColor(Color.red);
			g.drawString("No image!!", 20, 50);
		} else {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
			// The frame is stretched to the full panel size, so the aspect ratio follows the
			// panel.
			g.drawImage(frameImage, 0, 0, getWidth(), getHeight(), null);
		}
	}	

	BufferedImage frameImage=null;
	Frame currentFrame=null;
		
	public void setStandardMediaOptions(String... mediaOptions) {
		
	}

	public boolean playMedia(String mrl, String... mediaOptions) {
		// Replacing the field is what stops any earlier GrabberThread, which then stops and
		// releases its own grabber.
		grabber = new FFmpegFrameGrabber(mrl);
		try {
			grabber.start();
			new GrabberThread().start();
			return true;
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		// Reached only when start() fails, in which case no thread is started.
		return false;
	}
	
	private class GrabberThread extends Thread {
		
		// Each thread keeps the grabber it was started for; a later playMedia ends its loop.
		private final FFmpegFrameGrabber grabber = FFMpegPlayer.this.grabber;

		@Override
		public void run() {

			boolean eof=false;
			AudioThread atd=new AudioThread(grabber);
			atd.start(); // Thread to play audio

			while(eof==false && grabber==FFMpegPlayer.this.grabber) {  // loop until no more frame or other media

				try {
					currentFrame=grabber.grabFrame(true, true, true, false);
					// A null frame marks the end of the stream.
					eof=(currentFrame==null);
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
					eof=true;
				}

				if(!eof){
          if(currentFrame.image!=null){
  					frameImage=converter.convert(currentFrame);
  					repaint(20);
  					//TODO wait for the time between two consecutive frames
  				}
				}

        if(!eof && currentFrame.samples != null) { // add frame to audio thread's queue
          // Only the first sample buffer of the frame is queued, cast to ShortBuffer.
          atd.audioBuffer.add((ShortBuffer)currentFrame.samples[0]);
        }
				
			}
			
			try {
				grabber.stop();
				grabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			
			// Set only after the grabber is released, so the audio thread is told no more samples
			// will come.
			atd.eof=true;
		}
		
		private Java2DFrameConverter converter=new Java2DFrameConverter();
	}

}
