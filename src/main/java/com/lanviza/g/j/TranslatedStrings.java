/*
 * Looks up each string in a map that subclasses fill, and falls back to SessionInfo's pass-through
 * when no entry exists.
 */
package com.lanviza.g.j;

import java.util.HashMap;

public class TranslatedStrings extends SessionInfo {
	protected final HashMap<String, String> translations = new HashMap<String, String>();

	@Override
	public String localize(final String stringValue) {
		if (translations.containsKey(stringValue)) {
			return translations.get(stringValue);
		} else {
			return super.localize(stringValue);
		}
	}

}
