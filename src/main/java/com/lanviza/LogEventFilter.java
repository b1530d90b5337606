package com.lanviza;

/**
 * Decides which captured log entries are kept.
 */
public interface LogEventFilter {

	/**
	 * @return true to keep the entry, false to drop it.
	 */
	boolean accept(String level, String tag, String text);
}
