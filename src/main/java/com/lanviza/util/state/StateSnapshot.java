package com.lanviza.util.state;

/**
 * App state logged by PeriodicEventTask when it changes.
 */
public final class StateSnapshot {

	private StateSnapshot() {
	}

	/**
	 * Returns the app state as JSON array text. No state source exists, so it is always "[]".
	 */
	public static String capture() {
		// A constant, so two captures always compare equal.
		return "[]";
	}
}
