package com.lanviza.util.io;

import android.content.Context;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.util.filters.PrefixFileFilter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Keeps crash reports as files in one folder until they are sent.
 */
public class CrashFileStore {

	private static final String PREFIX = "crash-";

	private final String dir;

	public CrashFileStore(String dir) {
		this.dir = dir;
	}

	/**
	 * @return the stored reports, or null when the folder does not exist.
	 */
	public File[] listReports() {
		return new File(dir).listFiles(new PrefixFileFilter(PREFIX));
	}

	/**
	 * Writes {"sessionToken":token,"data":"&lt;data as text&gt;"}, or {"data":{...}} when the token
	 * is null, to a new file. A write failure is logged; the file is returned anyway.
	 */
	public File save(String token, JSONObject data) {
		File folder = new File(dir);
		// The mkdirs result is not checked; a folder that cannot be made shows up as a failed
		// write, which is logged.
		folder.mkdirs();
		// Millisecond time plus a random UUID keeps names apart even for two reports saved in the
		// same millisecond.
		File file = new File(folder, PREFIX + System.currentTimeMillis() + "-" + UUID.randomUUID().toString());
		try {
			JSONObject report = new JSONObject();
			if (token != null) {
				report.put("sessionToken", token);
				// With a token, data is nested as a string, not as an object, so readers of these
				// files must accept both shapes.
				report.put("data", data.toString());
			} else {
				report.put("data", data);
			}
			FileStorage.writeString(file, report.toString());
		} catch (IOException | JSONException e) {
			Log.e(AppConstants.TAG, "Could not save crash report", e);
		}
		return file;
	}

	/**
	 * Returns the session token handed to the native crash handler.
	 */
	public static String forSession(Context context, String token) {
		return token;
	}
}
