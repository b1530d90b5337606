package com.lanviza;

/**
 * Constants shared by the whole SDK.
 */
public interface AppConstants {

	/** Tag of every log line written by the SDK. */
	String TAG = "LanviZa";

	/** Same tag, under the name the event queue uses. */
	String LOG_TAG = TAG;
}
