package com.lanviza.util.common;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Substring that never throws: null gives "", the end is clamped to the length and the start
	 * to the range 0..end.
	 */
	public static String safeSubstring(String text, int start, int end) {
		if (text == null) {
			return "";
		}
		int to = Math.max(0, Math.min(end, text.length()));
		// Example: "hello", start 3, end 10 gives to 5, from 3 and "lo"; start past end gives "".
		int from = Math.max(0, Math.min(start, to));
		return text.substring(from, to);
	}
}
