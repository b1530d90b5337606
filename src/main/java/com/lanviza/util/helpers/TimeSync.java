package com.lanviza.util.helpers;

/**
 * Turns wall-clock times into event times: seconds since the session started.
 */
public class TimeSync {

	public TimeSync() {
	}

	/**
	 * Nothing is kept between calls, so there is nothing to clear.
	 */
	public void reset() {
	}

	public double toSessionTime(long ms, long sessionStartMs) {
		// Example: 2500 ms after the start gives 2.5; times before the start give negative values.
		return (ms - sessionStartMs) / 1000.0;
	}
}
