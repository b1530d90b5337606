package com.lanviza.core;

import android.app.Activity;
import android.content.Context;

import com.lanviza.utils.views.ScreenshotData;

import java.io.File;

import org.json.JSONObject;

/**
 * Base of the reporters that SessionListeners calls. Every hook does nothing unless a subclass
 * overrides it.
 */
public abstract class ExceptionReporter {

	/**
	 * SessionHost calls the activity hooks from its lifecycle callbacks, which run on the main
	 * thread.
	 */
	public void onActivityResumed(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onContextReady(Context context) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onMetadata(Context context, JSONObject metadata) {
	}

	/**
	 * onCrash runs on the crashing thread before the report is sent and the queue is written to
	 * disk, so an override should return quickly.
	 */
	public void onCrash(Context context, ScreenshotData screenshot) {
	}

	public void onError(Throwable t) {
	}

	public void onMessage(String message) {
	}

	public void onFile(File file) {
	}
}
