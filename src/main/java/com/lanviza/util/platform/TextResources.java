package com.lanviza.util.platform;

import android.content.Context;

/**
 * Lets the host app override the SDK's UI texts with string resources of its own.
 */
public class TextResources {

	/**
	 * The host app's string resource named resName, or the fallback when the app has none.
	 */
	public static String getString(Context context, String resName, String fallback) {
		// Found by name at run time; a missing name gives id 0 and so the fallback.
		int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : fallback;
	}
}
