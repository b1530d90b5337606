package com.lanviza.utils.lifecycle;

/**
 * Something that can be muted and unmuted while the session runs.
 */
public interface LogSink {

	boolean isMuted();

	/**
	 * Reversible with unmute, unlike LogControl.quit, which is final.
	 */
	void mute();

	void unmute();
}
