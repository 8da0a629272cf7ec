/*
 * Holds an error code and message text that the player collects during state changes.
 */
package org.et.mmplayer.gstreamer;

public class ErrorMessage {
	public int code;
	public String msg;
}
