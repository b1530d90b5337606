package com.lanviza.utils.threads;

import android.os.Looper;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	public static boolean isMainThread() {
		// Compares looper identity. A thread without a looper gets null, so the result is false.
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
