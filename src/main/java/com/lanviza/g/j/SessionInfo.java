package com.lanviza.g.j;

/**
 * Base translator that returns its input unchanged, so any string without a translation shows in
 * English.
 */
public class SessionInfo {
	/** Translate a string according to current locale, returning given string by default. */
	public String localize(final String stringValue) {
		return stringValue;
	}
}
