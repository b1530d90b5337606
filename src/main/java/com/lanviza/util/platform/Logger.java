package com.lanviza.util.platform;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.utils.format.ThrowableFormatter;

/**
 * Writes to the local log under the SDK tag.
 */
public final class Logger {

	/**
	 * Marks classes that write to the local log through this class.
	 */
	public @interface Marker {
	}

	private Logger() {
	}

	/**
	 * @param priority one of the Log priorities, such as Log.INFO.
	 * @param t        when not null, its stack trace is added.
	 */
	public static void log(int priority, String text, Throwable t) {
		// Null text logs as empty; with a throwable the message then starts with a newline before
		// the trace.
		String message = text != null ? text : "";
		if (t != null) {
			message = message + "\n" + ThrowableFormatter.format(t);
		}
		Log.println(priority, AppConstants.TAG, message);
	}
}
