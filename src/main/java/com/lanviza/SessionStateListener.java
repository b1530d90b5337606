package com.lanviza;

/**
 * Told when the session reaches its length limit.
 */
public interface SessionStateListener {

	/**
	 * @param seconds the limit that was reached, in seconds.
	 */
	void onSessionLengthReached(long seconds);
}
