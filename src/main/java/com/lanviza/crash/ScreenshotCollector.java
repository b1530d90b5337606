package com.lanviza.crash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.config.Options;
import com.lanviza.core.ExceptionReporter;
import com.lanviza.core.SessionHost;
import com.lanviza.events.Event;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.e.network.UploadOptions;
import com.lanviza.utils.NameUtils;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.util.filters.PrefixFileFilter;
import com.lanviza.util.io.FileStorage;
import com.lanviza.utils.views.ScreenshotData;
import com.lanviza.utils.views.ViewNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves a screenshot, its upload params and its view tree to disk at crash time, and uploads those
 * files on the next start.
 */
public class ScreenshotCollector extends ExceptionReporter {

	private final SessionHost host;
	/**
	 * This same fixed sequence value is stored with the saved view-node event and sent with the
	 * screenshot.
	 */
	private String sequence = "1000000";

	public ScreenshotCollector(SessionHost host) {
		this.host = host;
	}

	private String[] listScreenshots() {
		String[] files = new String[0];

		String absolutePath = host.getStoragePath();
		Log.v(AppConstants.TAG, "Absolute path: " + absolutePath);

		if (absolutePath == null) {
			return files;
		}

		try {
			File folder = new File(absolutePath + "/");
			FilenameFilter filter = new PrefixFileFilter("lanviza-last-screenshot");
			// Screenshot files are named with a prefix followed by the session token and a
			// timestamp; the params and view-node files share that suffix and differ only in their
			// prefix.
			files = folder.list(filter);

			if(files == null || files.length <= 0) {
				files = new String[0];
				logDebug("No previous screenshot found");
			} else {
				logDebug("Found " + files.length + " screenshots");
			}
		} catch (Exception e) {
			files = new String[0];
			logError("Can't send old screenshot", e);
		}

		return files;
	}

	@Override
	public void onCrash(Context ctx, ScreenshotData data) {
		saveLastScreenshot(data);
	}

	/**
	 * Send Last screenshot image. Wait not for error or success response, just
	 * send data.
	 */
	void sendLastScreenshot() {

		for(String filename : listScreenshots()) {
			try {
				Log.v(AppConstants.TAG, "Sending " + filename);

				String screenshotFilePath = this.host.getStoragePath() + "/" + filename;

				File screenshot = new File(screenshotFilePath);
				byte[] crashImageData = FileStorage.readBytes(screenshot);

				String filenameParams = filename.replace(
						"lanviza-last-screenshot",
						"lanviza-screenshot-params");
				String filePathParams = this.host.getStoragePath() + "/" + filenameParams;

				@SuppressWarnings("unchecked")
				Map<String, Object> params = (Map<String, Object>) FileStorage
						.readObject(filePathParams);

				if(!params.containsKey("collector")) {
					// A params file without a collector stops the whole loop, not just this file,
					// so any remaining screenshots wait for the next start.
					return;
				}

				final String collector = (String) params.get("collector");
				params.remove("collector");

				// The upload goes to the collector that was active when the crash happened, looked
				// up by its stored endpoint.
				final CollectorConfig c = this.host.getClientFactory().createClient(
						collector);

				String filenameViewNode = filename.replace(
						"lanviza-last-screenshot",
						"lanviza-last-viewnode");

				String filePathViewNode = this.host.getStoragePath() + "/" + filenameViewNode;

				try {
					File viewNodeFile = new File(filePathViewNode);
					String viewNodeBuffer = FileStorage.readString(viewNodeFile);
					String sessionToken = (String) params.get("sessionToken");

					String[] files = { filePathViewNode };

					// The view-node upload is separate, so if it fails the screenshot itself is
					// still sent.
					c.uploadSession("20220519-2173b98", sessionToken, viewNodeBuffer,
							new UploadOptions(true, files));
				} catch (Exception e) {
					logError("Can't find a viewNode " + filePathViewNode, e);
				}

				params.put("seq", this.sequence);
				
				String[] files = {screenshot.getAbsolutePath() , filePathParams};
				
				c.uploadImage((Map) params, crashImageData, new UploadOptions(true, files));
			} catch (Exception e) {
				logError(
						"Could not send last screenshot data from "
								+ filename, e);
			}
		}
	}

	void saveLastScreenshot(ScreenshotData screenshotData) {
		// Nothing is saved without a valid session or with video disabled.
		if(screenshotData == null) {
			return;
		}

		if(!this.host.isSessionStarted()) {
			logDebug("SaveLastScreenshot can't work, no valid session");
			return;
		}

		if(!this.host.getOptions().isVideoEnabled()) {
			logDebug("SaveLastScreenshot can't work, video is disabled");
			return;
		}

		final long timestamp = System.currentTimeMillis();

		// store all kind of data to disk
		Bitmap img = screenshotData.getBitmap();
		ViewNode viewNode = screenshotData.getViewNode();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.reset();

		Options opts = this.host.getOptions();
		int quality = opts.getImageQuality();

		// Example: a 1080x1920 image with a scaling of 0.5 is saved at 540x960.
		int w = (int) (img.getWidth() * opts.getVideoScaling());
		int h = (int) (img.getHeight() * opts.getVideoScaling());
		Bitmap scaledImg = Bitmap.createScaledBitmap(img, w, h, true);

		scaledImg.compress(Bitmap.CompressFormat.JPEG, quality, bytes);

		byte[] dataToWrite = bytes.toByteArray();
		logDebug("Saving last screenshot to disc, size = " + dataToWrite.length);

        boolean needToSkipDiskSave = false;
        Encryptor encryptor = host.getEncryptor();

        if (encryptor != null) {
            try {
                // Encrypted bytes replace the plain image before anything is written to disk.
                if (encryptor.getSettings().isEnabled()) {
                    dataToWrite = encryptor.encrypt(dataToWrite);
                    needToSkipDiskSave = false; // redundant but keeping for clarity
                }
            } catch (GeneralSecurityException | OutOfMemoryError gse) {
                // do not include screen to be sent to server when there is an error with encryption.
                needToSkipDiskSave = true;
                Log.w(AppConstants.TAG, "Screenshot is not sent to server due to an encryption error", gse);
            }
        }

		File lastScreenshotFile = new File(this.host.getStoragePath()
                + "/lanviza-last-screenshot."
						+ this.host.getSession().getSessionToken() + "."
						+ timestamp);

        // When encryption fails nothing is written: the params and view-tree files are found only
        // through the image file.
        if(needToSkipDiskSave) {
			return;
		}
		FileStorage.writeBytes(lastScreenshotFile, dataToWrite);

		Map<String, Object> params = new HashMap<String, Object>(8);

		params.put("sessionToken", this.host.getSession().getSessionToken());
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));

		String currentActivityName = this.host.getCurrentActivityName() != null ? this.host.getCurrentActivityName() : "NONE";
		params.put(NameUtils.Keys.ACTIVITY, currentActivityName);
		params.put("type", String.valueOf(0));

		params.put("collector", this.host.getSession().getEndpoint().getBaseUrl());

		File optionsFile = new File(this.host.getStoragePath()
                + "/lanviza-screenshot-params."
                + this.host.getSession().getSessionToken() + "."
                + timestamp);

		FileStorage.writeObject(optionsFile, params);

		if(viewNode != null) {
			try {
				File viewNodeFile = new File(this.host.getStoragePath()
                        + "/lanviza-last-viewnode."
						+ this.host.getSession().getSessionToken() + "."
						+ timestamp);

				Map<String, Object> eventParams = new HashMap<String, Object>(2);
				eventParams.put("seq", this.sequence);
				eventParams.put("viewNode", viewNode);

				// The view tree is stored as a single event wrapped in an "events" array, ready
				// for the next start's upload.
				Event event = new Event(Event.VIEWTREE_TYPE, eventParams);

				JSONArray arr = new JSONArray();

				arr.put(event.toJSONObject());

				JSONObject dataObj = new JSONObject();
				dataObj.put("events", arr);

				FileStorage.writeString(viewNodeFile, dataObj.toString());
			} catch(Throwable t) {
				logError("Could not save the view tree", t);
			}
		}

	}

	private static void logError(String message, Throwable e) {
		Log.e(AppConstants.TAG, message, e);
	}

	private static void logDebug(String message) {
		Log.v(AppConstants.TAG, message);
	}

	@Override
	public void onContextReady(Context c) {
		sendLastScreenshot();
	}

}
