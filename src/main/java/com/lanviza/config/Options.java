package com.lanviza.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recording options, read from the options JSON object text that the server sends (stored by
 * SessionPreferences). A null, empty or unparsable text gives the defaults. Immutable: a new
 * reply gives a new Options.
 */
public class Options {

	private final JSONObject values;

	public Options(String json) {
		JSONObject parsed = null;
		// A null or empty text skips parsing, and a parse error is swallowed; both give an empty
		// object and so all defaults.
		if (json != null && json.length() > 0) {
			try {
				parsed = new JSONObject(json);
			} catch (JSONException e) {
				parsed = null;
			}
		}
		this.values = parsed != null ? parsed : new JSONObject();
	}

	/**
	 * @return the value of any key as a string, or null when absent.
	 */
	public String getString(String key) {
		// These checks come first because optString turns a JSON null into the text "null" rather
		// than the fallback.
		if (key == null || !values.has(key) || values.isNull(key)) {
			return null;
		}
		return values.optString(key, null);
	}

	public boolean getBoolean(String key, boolean def) {
		if (key == null) {
			return def;
		}
		// optBoolean also accepts the strings "true" and "false"; any other value gives def.
		return values.optBoolean(key, def);
	}

	/**
	 * @return the session length limit in milliseconds, -1 for none.
	 */
	public long getSessionLengthLimit() {
		// SessionHost schedules the length task only for a positive value, so 0 and negative
		// values also mean no limit.
		return values.optLong("sessionLengthLimit", -1);
	}

	public int getEventBatchSize() {
		// When the key is absent, the batch size is 50 events.
		return values.optInt("eventBatchSize", 50);
	}

	public boolean isWifiOnly() {
		return values.optBoolean("wifiOnly", false);
	}

	/**
	 * @return the screen capture interval in milliseconds.
	 */
	public long getCaptureInterval() {
		// When the key is absent, a frame is captured every 1000 ms.
		return values.optLong("captureInterval", 1000);
	}

	public boolean isVideoEnabled() {
		return values.optBoolean("video", true);
	}

	/**
	 * @return JPEG quality of the crash-time screenshot, 0-100.
	 */
	public int getImageQuality() {
		return values.optInt("imageQuality", 50);
	}

	public float getVideoScaling() {
		return (float) values.optDouble("videoScaling", 0.5);
	}

	public boolean shouldMonitorBattery() {
		return values.optBoolean("monitorBattery", true);
	}

	public boolean isRecordingViewTree() {
		return values.optBoolean("recordViewTree", false);
	}

	public boolean isScrollEventsEnabled() {
		return values.optBoolean("scrollEvents", true);
	}

	public boolean isUserInteractionsEnabled() {
		return values.optBoolean("userInteractions", true);
	}

	public boolean isRedrawAppBar() {
		return values.optBoolean("redrawAppBar", false);
	}

	public boolean isMaskSensitiveViews() {
		return values.optBoolean("maskSensitiveViews", false);
	}

	public boolean isUsingPixelCopy() {
		return values.optBoolean("pixelCopy", false);
	}

	public boolean isInvalidatingNativeViews() {
		return values.optBoolean("invalidateNativeViews", false);
	}

	public float getScreenshotScale() {
		return (float) values.optDouble("screenshotScale", 0.8);
	}

	/**
	 * @return JPEG quality of the recorded frames, 0-100.
	 */
	public int getScreenshotQuality() {
		return values.optInt("screenshotQuality", 50);
	}

	/**
	 * @return the largest side of a recorded frame, in pixels.
	 */
	public int getMaxScreenshotSize() {
		// When the key is absent, the largest side is 1280 px.
		return values.optInt("maxScreenshotSize", 1280);
	}
}
