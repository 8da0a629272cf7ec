/*
 * Holds one bookmark at a millisecond position in the media, with flags that choose how it is
 * shown in the list. It can be built empty, copied field by field, or read from a JSON object.
 */
package org.et.mmplayer;

import org.json.JSONObject;

public class Bookmark {

	public String name;
	public String slidehtml;
	public boolean stop;
	boolean autoplay;

	public boolean skip2Next;

	String when;
	String what;
	String why;

	public long position;

	public Bookmark() {
		// nothing
	}

	/**
	 * Copies every field; the strings are shared, which is harmless because they are immutable.
	 */
	public Bookmark(Bookmark b) {
		name = b.name;
		slidehtml = b.slidehtml;
		stop = b.stop;
		autoplay = b.autoplay;
		skip2Next = b.skip2Next;
		when = b.when;
		what = b.what;
		why = b.why;
		position = b.position;
	}

	/**
	 * getBoolean, getString and getLong throw JSONException when "stop", "name", "when", "what",
	 * "why" or "position" is absent. "slidehtml", "autoplay" and "skip2next" are optional, and the
	 * JSON key uses a lowercase n.
	 */
	Bookmark(JSONObject jsonBmk) {
		stop = jsonBmk.getBoolean("stop");
		name = jsonBmk.getString("name");
		when = jsonBmk.getString("when");
		what = jsonBmk.getString("what");
		why = jsonBmk.getString("why");
		if (jsonBmk.has("slidehtml"))
			slidehtml = jsonBmk.getString("slidehtml");
		else
			slidehtml = null;
		if (jsonBmk.has("autoplay"))
			autoplay = jsonBmk.getBoolean("autoplay");
		if (jsonBmk.has("skip2next"))
			skip2Next = jsonBmk.getBoolean("skip2next");
		position = jsonBmk.getLong("position");
	}

	@Override
	public String toString() {
		// Shows the name with the position formatted by sec2Time, e.g. "Intro (00:01:05.000)".
		return name + " (" + Bingford.sec2Time(position) + ")";
	}

}
