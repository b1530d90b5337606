/*
 * Gathers device, app and session identifiers into a string map once, through create. buildRequest
 * then produces HTTP request parameters from that base map. Each request adds per-call fields:
 * session start time, Wi-Fi state, user data and attributes, background flag, optional elapsed
 * seconds since a checkpoint, optional user id and a JSON options object. With the constructor
 * private, create is the only way to get an instance.
 */
package com.lanviza.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanviza.config.Options;
import com.lanviza.core.SessionHost;
import com.lanviza.data.json.DataMap;
import com.lanviza.e.network.ServerSettings;
import com.lanviza.util.constants.Keys;
import com.lanviza.util.system.AppInfo;
import com.lanviza.utils.process.ProcessUtils;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.library.http.RequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SessionParams {

	private final Map<String, String> values = new HashMap<String, String>();

	private SessionParams() {
	}

	public static SessionParams create(Context context, String apiKey, SessionHost session, PackageManager packageManager, Set<String> permissions, String token) {

		SessionParams params = new SessionParams();
		params.values.put(Keys.API_KEY, apiKey);
		params.values.put(Keys.SESSION_TOKEN, token);
		// The SDK version is the fixed value 2 rather than read from configuration.
		params.values.put(Keys.SDK_VERSION, String.valueOf(2));
		params.values.put(Keys.DEVICE_MODEL, session.getDeviceModel());
		params.values.put(Keys.APP_TOKEN, session.getAppToken());
		params.values.put(Keys.DEVICE_ID, session.getDeviceId());
		params.values.put(Keys.OS_VERSION, session.getOsVersion());
		params.values.put(Keys.SCREEN_RESOLUTION, session.getScreenResolution());
		params.values.put(Keys.TIMEZONE, session.getTimezone());
		// Foreground state is sampled once here and is not refreshed for later requests built from
		// this object.
		params.values.put(Keys.FOREGROUND, ProcessUtils.isAppInForeground(context) ? "1" : "0");
		params.values.put(Keys.LOCALE, session.getLocale().toString());

		String appName = AppInfo.getAppName(context);
		params.values.put(Keys.APP_NAME, appName);

		// Without a package manager the version code key is omitted entirely rather than sent
		// empty.
		if (packageManager != null) {
			String packageName = AppInfo.getPackageName(context);
			params.values.put(Keys.APP_VERSION_CODE, String.valueOf(AppInfo.getVersionCode(packageManager, packageName)));
		}

		if (permissions != null) {
			// Permissions become one comma-separated string, for example {A, B} gives "A,B", in
			// the set's iteration order.
			String joined = TextUtils.join(",", permissions);
			params.values.put(Keys.PERMISSIONS, joined);
		}

		// The referrer key is added only when a referrer exists.
		String referrer = AppInfo.getReferrer(context);

		if (referrer != null) {
			params.values.put(Keys.REFERRER, referrer);
		}

		return params;
	}

	/**
	 * Returns a copy, so callers cannot alter the base values used by later requests.
	 */
	public Map<String, String> getValues() {
		return new HashMap<>(values);
	}

	public RequestParams buildRequest(Options options, Session session, UserData userData, boolean background, long checkpointTime, Encryptor encryptor, boolean ignoreAutoUpdate, boolean isLiveFeedback) {

		DataMap jsonOptions = new DataMap();

		RequestParams request = newRequest();

		// Per-call fields go on top of the base values gathered in create.
		request.put(Keys.SESSION_START_TIME, String.valueOf(session.getStartTime()));
		request.put(Keys.WIFI_STATE, ServerSettings.isWifiConnected() ? "on" : "off");
		request.put(Keys.USER_DATA, userData.toIdentifyJson());
		request.put(Keys.ATTRIBUTES, (new DataMap(userData.getAttributes()).toString()));
		request.put(Keys.BACKGROUND, background ? "true" : "false");

		// A checkpoint of zero or less means none. Otherwise the gap is truncated to whole
		// seconds, for example 10,500 ms since the checkpoint gives 10.
		if (checkpointTime > 0) {
            long elapsed = (System.currentTimeMillis() - checkpointTime) / 1000;
			request.put(Keys.ELAPSED_TIME, String.valueOf(elapsed));
		}

		String userId = options.getString(Keys.USER_ID);
		if (userId != null) {
			request.put(Keys.USER_ID, userId);
		}

		// Either the caller's flag or the stored option enables this entry. Option flags are only
		// ever written as true, never as false.
		if (ignoreAutoUpdate || options.getBoolean("ignore-auto-update", false)) {
			jsonOptions.put("ignore-auto-update", true);
		}

		if (options.getBoolean("blinking-dot", false)) {
			jsonOptions.put("blinking-dot", true);
		}

		if (isLiveFeedback) {
			jsonOptions.put("intent", "feedback");
		}

		request.put(Keys.OPTIONS, jsonOptions.toString());

		// A non-null encryptor alone marks the request as crashed; the encryptor is not otherwise
		// used here.
		if (encryptor != null) {
			request.put(Keys.CRASHED, "1");
		}

		return request;
	}

	private RequestParams newRequest() {
		return new RequestParams(values);
	}
}
