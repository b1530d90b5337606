package com.lanviza.util.constants;

/**
 * Field names of the start request and of the update offer in the start reply.
 */
public final class Keys {

	/**
	 * Each value is a JSON field name shared with the server, so changing a string breaks the
	 * exchange even if the constant name stays.
	 */
	public static final String API_KEY = "apiKey";
	public static final String SESSION_TOKEN = "sessionToken";
	public static final String SDK_VERSION = "sdkVersion";
	public static final String DEVICE_MODEL = "deviceModel";
	public static final String APP_TOKEN = "appToken";
	public static final String DEVICE_ID = "deviceId";
	public static final String OS_VERSION = "osVersion";
	public static final String SCREEN_RESOLUTION = "screenResolution";
	public static final String TIMEZONE = "timezone";
	public static final String FOREGROUND = "foreground";
	public static final String LOCALE = "locale";
	public static final String APP_NAME = "appName";
	public static final String APP_VERSION_CODE = "appVersionCode";
	public static final String PERMISSIONS = "permissions";
	public static final String REFERRER = "referrer";
	public static final String SESSION_START_TIME = "sessionStartTime";
	public static final String WIFI_STATE = "wifiState";
	public static final String USER_DATA = "userData";
	public static final String ATTRIBUTES = "attributes";
	public static final String BACKGROUND = "background";
	public static final String ELAPSED_TIME = "elapsedTime";
	public static final String USER_ID = "userId";
	public static final String OPTIONS = "options";
	public static final String CRASHED = "crashed";

	// update offer in the start reply
	public static final String DOWNLOAD_KEY = "downloadKey";
	public static final String VERSION = "version";
	public static final String TOKEN = "token";
	public static final String DOWNLOAD_URL = "downloadUrl";

	private Keys() {
	}
}
