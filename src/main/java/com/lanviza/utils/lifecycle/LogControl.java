package com.lanviza.utils.lifecycle;

/**
 * Something that stops for good when the session quits.
 */
public interface LogControl {

	/**
	 * Unlike LogSink.mute, this call has no way back.
	 */
	void quit();
}
