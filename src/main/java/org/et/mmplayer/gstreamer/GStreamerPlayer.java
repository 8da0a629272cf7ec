/*
 * Extends PlayBin with bookmark-driven pausing and blocking state changes. A 100 ms Swing timer
 * polls the stream position and passes each change to timeChanged and the control bar. timeChanged
 * pauses once playback reaches nextStopBmk. play, notifyBookmarkSelected and lookUpNextStopBmk
 * each pick the next stop bookmark, so these fields are shared state across all four. stop, ready,
 * pause and play clear the error list first, so any error read afterwards belongs to that call.
 */
package org.et.mmplayer.gstreamer;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

import org.et.mmplayer.Bingford;
import org.et.mmplayer.Bookmark;
import org.et.mmplayer.Logger;
import org.et.mmplayer.Main;
import org.freedesktop.gstreamer.Format;
import org.freedesktop.gstreamer.SeekFlags;
import org.freedesktop.gstreamer.SeekType;
import org.freedesktop.gstreamer.State;
import org.freedesktop.gstreamer.StateChangeReturn;
import org.freedesktop.gstreamer.elements.PlayBin;

public class GStreamerPlayer extends PlayBin {
	
	/**
	 * Sentinel meaning no stop bookmark remains; timeChanged compares it by identity and never
	 * pauses on it.
	 */
	private final Bookmark endOfList = new Bookmark();
	
	private final Logger log;
	/**
	 * Starts at -1 so the first poll always counts as a change.
	 */
	private long lastpos =-1;
	
	GStreamerPlayer(String name) {
		super(name);
		log = Logger.get("gst-player");
		log.setLevel(Logger.LVL.INFO);
		// Swing timers fire on the event dispatch thread; this one stops itself once the pipeline
		// is disposed.
		Timer t = new Timer(100, null);
		t.addActionListener(e -> {
			if (isDisposed()) {
				t.stop();
				return;
			}
			long pos = queryPosition(TimeUnit.MILLISECONDS);
			// Only changed positions go on, so a paused stream causes no bar updates or bookmark
			// checks.
			if(lastpos != pos) {
				timeChanged(pos);
				Main.controls.updateBar(pos, true);
				lastpos = pos;
			}
		});
		t.start();
	}
	
	public long getTime() {
		return queryPosition(TimeUnit.MILLISECONDS);
	}
	
	@Override
	public Dimension getVideoSize() {
		try {
			// Any Throwable from the element query falls back to a fixed 720x480 size.
			return super.getVideoSize();
		} catch (Throwable e) {
			log.err("video size plugin not found");
			return new Dimension(720, 480);
		}
	}
	
	@Override
	public double getVideoSinkFrameRate() {
		try {
			return super.getVideoSinkFrameRate();
		} catch (Throwable e) {
			log.err("video frame rate plugin not found");
			return 5.0d;
		}
	}
	
	@Override
	public StateChangeReturn stop() {
		errorMessage.clear();
		StateChangeReturn s = super.stop();
		log.info("stopping " + s);
		
		// A non-SUCCESS stop blocks in 100 ms steps until Main.player reports the NULL state.
		if (!s.equals(StateChangeReturn.SUCCESS)) {
			while (Main.player.getCurrentState() != State.NULL) {
				Bingford.sleep(100);
			}
		}
		return s;
		
	}
	
	@Override
	public StateChangeReturn ready() {
		errorMessage.clear();
		StateChangeReturn s = super.ready();
		log.info("readying " + s);
		
		return s;
		
	}
	
	private List<ErrorMessage> errorMessage = new ArrayList<>();
	
	List<ErrorMessage> getErrorMessages () {
		// Returns a copy, so callers cannot change the list that state changes clear.
		return new ArrayList<>(errorMessage);
	}
	
	void addErrorMessage(ErrorMessage err) {
		errorMessage.add(err);
	}
	
	@Override
	public StateChangeReturn pause() {
		errorMessage.clear();
		StateChangeReturn s = super.pause();
		log.info("pausing " + s);
		// An asynchronous pause waits until the state leaves PLAYING, so the bar shows the settled
		// position.
		if (s.equals(StateChangeReturn.ASYNC)) {
			while (Main.player.getCurrentState() == State.PLAYING) {
				Bingford.sleep(100);
			}
		}
		
		Main.controls.updateBar(getTime(), true);
		return s;
		
	}
	
	@Override
	public StateChangeReturn play() {
		errorMessage.clear();
		StateChangeReturn s = super.play();
		log.info("playing " + s);
		// A failed change waits too: its error messages reach errorMessage from the bus only after
		// super.play() has returned, and the caller reads them to tell the user why.
		if (s.equals(StateChangeReturn.ASYNC) || s.equals(StateChangeReturn.FAILURE)) {
			while (Main.player.getCurrentState() != State.PLAYING) {
				// Any error added since this call cleared the list ends the wait with FAILURE. The
				// slide, bookmark and bar updates below are then skipped.
				if (!errorMessage.isEmpty()) {
					log.info("Failed to play");
					return StateChangeReturn.FAILURE;
				}
				Bingford.sleep(100);
			}
		}
		
		log.info("playing after async block");
		
		Main.player.closeSlide();
		
		long newTime = getTime();
		log.debug("playing: " + Bingford.sec2Time(newTime) + " / " + newTime);
		// Resuming after a skip2Next bookmark jumps to the next one in list order. Example: a stop
		// at index 2 jumps to index 3. If it was the last bookmark, a marquee is shown and
		// playback continues.
		if (lastDetectedBmk != null && lastDetectedBmk.skip2Next) {
			
			log.debug("playing: Skip to next bookmark from '" + lastDetectedBmk + "'...");
			List<Bookmark> bmks = Main.data.getBookmarks();
			int index = bmks.indexOf(lastDetectedBmk) + 1;
			if (bmks.size() != index) {
				Main.editor.jumpToBookmark(bmks.get(index), index);
				return s;
			} else {
				Main.player.showMarquee(Main.i18n.getProperty("marquee.alreadyLastBmk"), Color.orange.darker(), 2000);
			}
			
		}
		
		lookUpNextStopBmk(newTime);
		// If the lookup picked the bookmark that just stopped playback, look 50 ms further ahead.
		// Example: a stop at 10000 and a resume at 9980 would otherwise re-pause at once; the
		// lookup at 10030 passes it.
		if (nextStopBmk == lastDetectedBmk) {
			lookUpNextStopBmk(newTime + 50);
		}
		
		Main.controls.updateBar(newTime, false);
		return s;
		
	}
	
	void lookupFirstStopBookmark () {
		List<Bookmark> bmks = Main.data.getBookmarks();
		// Takes the first stop-flagged bookmark in list order, else the sentinel.
		for (Bookmark bm : bmks) {
			if (bm.stop) {
				nextStopBmk = bm;
				return;
			}
		}
		nextStopBmk = endOfList;
	}
	
	public void notifyBookmarkSelected(Bookmark bmsel) {
		lastDetectedBmk = bmsel;
		long position = Main.player.getMediaPlayer().getTime();
		
		// Searches from the selected bookmark's position, or from the current time when the
		// selection is cleared.
		if (bmsel != null) position = bmsel.position;
		
		List<Bookmark> bmks = Main.data.getBookmarks();
		for (Bookmark bm : bmks) {
			if (bm.stop && bm.position > position) {
				log.debug("notifyBmkSelected: Found next Stop bmk " + Bingford.sec2Time(bm.position) + "  /  " + Bingford.sec2Time(position));
				nextStopBmk = bm;
				return;
			}
		}
		nextStopBmk = endOfList;
	}
	
	public void lookUpNextStopBmk(long time) {
		if (nextStopBmk == null) {
			lookupFirstStopBookmark();
		}
		
		List<Bookmark> bmks = Main.data.getBookmarks();
		// The first stop bookmark in list order with a position strictly after the time wins.
		for (Bookmark bm : bmks) {
			if (bm.stop && bm.position > time) {
				log.debug("lookupNextStopBmk: Found next Stop bmk " + Bingford.sec2Time(bm.position) + "  /  " + Bingford.sec2Time(time));
				nextStopBmk = bm;
				return;
			}
		}
		nextStopBmk = endOfList;
	}
	
	private Bookmark getNextStopBmk() {
		return nextStopBmk;
	}
	
	private Bookmark nextStopBmk = null;
	private Bookmark lastDetectedBmk = null;
	/**
	 * Kept separately from lastpos, so repeated calls with the same time are ignored.
	 */
	private long lastTime = -1;
	
	private void timeChanged(long newTime) {
		if (lastTime == newTime) return;
		lastTime = newTime;
		
		log.debug("Video timeChanged: " + Bingford.sec2Time(newTime) + " / " + newTime);
		if (this.isPlaying()) {
			log.debug("timeChanged: playing...");
			Bookmark bm = getNextStopBmk();
			// Pauses once the position reaches or passes the pending stop; a null or sentinel stop
			// never pauses.
			if (bm != null && bm != endOfList && newTime >= bm.position) {
				log.debug("timeChanged: break " + Bingford.sec2Time(bm.position) +" / " + Bingford.sec2Time(newTime));
				lastDetectedBmk = bm;
				
				if (bm.slidehtml != null) {
					Main.player.showSlide(bm.slidehtml);
				} else {
					Main.player.showMarquee(
						String.format(
							Main.i18n.getProperty( "marquee.bookmark"),
							Main.data.getBookmarks(Main.data.getCurrentVideo()).indexOf(bm) + 1
						),
						Color.white,
						1500
					);
				}
				
				this.pause();
				// Selects the bookmark in the editor only when it is not already selected.
				if (Main.editor.getSelectedBookmark() != bm) {
					Main.editor.setSelectedBookmark(bm);
				}
			}
		}
	}
	
	public void setTime(long time) {
		setTime(time, SeekFlags.FLUSH);
	}
	
	public void setTime (long time, int seekflags) {
		this.seek(
			Main.player.getRate(), 
			Format.TIME, seekflags, 
			SeekType.SET, TimeUnit.NANOSECONDS.convert(time, TimeUnit.MILLISECONDS), 
			SeekType.NONE, -1
		);
		Main.controls.updateBar(time, true);
	}
}
