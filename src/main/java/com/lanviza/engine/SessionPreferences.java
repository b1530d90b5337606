/*
 * Reads and writes the SDK's persisted state in SharedPreferences. The main file holds options
 * tagged with the build id, tester credentials and one-shot previous session tokens. Two separate
 * files hold the endpoint override and the auto-update info. The constructor applies a server
 * response: options are kept only for the matching build, and credentials in the response replace
 * the stored ones. The static helpers work straight from a Context, without an instance.
 */
package com.lanviza.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.engine.update.VersionInfo;
import com.lanviza.utils.NameUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates LanviZa configuration information. Provides mechanisms
 * for saving and loading those options from shared preferences.
 */
public class SessionPreferences {
    public static final String PREFERENCES_NAME = "lanviza.preferences";

    /**
     * Kept in separate preference files from PREFERENCES_NAME, so the static helpers can read and
     * write them without touching session options or credentials.
     */
    private static final String ENDPOINT_PREFS_NAME = "lanviza.endpoint";
    private static final String AUTOUPDATE_PREFS_NAME = "lanviza.autoupdate";
    /**
     * Day precision only. The English locale keeps parsing of the stored date independent of the
     * device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private final String serverEndpoint;
    private final String apiKey;
    private final int projectId;
    private final int buildId;
    private final SharedPreferences prefs;

    private String secret = "";
    private String testerId;
    private String options;

    public SessionPreferences(Context context, JSONObject response, String apiKey) throws JSONException {
        prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // A response without "project" or "build" yields -1, and buildId -1 never matches stored
        // options.
        projectId = response.optInt("project", -1);
        buildId = response.optInt("build", -1);
        serverEndpoint = response.optString("serverEndpoint", "");

        this.apiKey = apiKey;
        // Options stored for this build are loaded first. If the response has no "options", the
        // stored key is removed but this field keeps the loaded value.
        options = loadOptionsForBuild();

        if (response.has("options")) {
            options = response.getString("options");
            saveOptions(options);
        } else {
            clearOptions();
        }

        // The tester id falls back to the stored value, or "". The secret is never read from
        // storage, so it stays "" unless the response carries credentials.
        testerId = prefs.getString("testerId", "");

        if (response.has("credentials")) {
            JSONObject credentials = response.getJSONObject("credentials");
            // getString throws JSONException if "credentials" lacks testerId or secret, and the
            // constructor fails.
            testerId = credentials.getString("testerId");
            secret = credentials.getString("secret");
            saveCredentials(testerId, secret);
        }
    }

    /**
     * Returns null when nothing is stored, unlike getStoredTesterId, which returns "".
     */
    public static String getStoredOptions(Context context) {
        String result = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("options", null);
        return result;
    }

    public static String getStoredTesterId(Context context) {
        String result = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("testerId", "");
        return result;
    }

    private String loadOptionsForBuild() {
        SharedPreferences prefs = prefs();
        int optionsBuildId = prefs.getInt("buildId", -1);
        // With stored id 12 and current build 12 the stored options are returned. With 12 against
        // 13, or nothing stored (-1), the result is "".
        if (optionsBuildId != -1 && optionsBuildId == buildId) {
            return prefs.getString("options", "");
        } else {
            return "";
        }
    }

    public void saveCredentials(String testerId, String secret) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString("testerId", testerId);
        editor.putString("secret", secret);
        // commit writes synchronously, so the credentials are on disk when this returns.
        editor.commit();
    }

    public void saveOptions(String options) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString("options", options);
        // The build id is saved alongside, so loadOptionsForBuild can reject these options after
        // the build changes.
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public String getEndpoint() {
        return serverEndpoint;
    }

    public void clearOptions() {
        // Only the options key is removed. The saved buildId stays.
        prefs().edit().remove("options").commit();
    }

    public static void clearAutoUpdateInfo(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(AUTOUPDATE_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes "{}" instead of removing the key, so loadAutoUpdateInfo returns that string
        // rather than null afterwards.
        editor.putString("autoUpdateInfo", "{}");
        editor.commit();
    }

    public int getProjectId() {
        return projectId;
    }

    public String getSecret() {
        return secret;
    }

    public int getBuildId() {
        return buildId;
    }

    public String getOptions() {
        return options;
    }

    public static Long getAutoUpdateTime(Context context) {
        String info = loadAutoUpdateInfo(context);
        VersionInfo versionInfo = VersionInfo.parse(info);
        return versionInfo.getLastKnownVersion();
    }


    /**
     * Resolve the endpoint that should be used based on whether the default
     * endpoint has been blocked.
     * @param packageEndpoint The endpoint we got passed when setting up the
     *                        SDK.
     * @return The endpoint that should be used.
     */
    public static String resolveEndpoint(Context context, String packageEndpoint) {
        SharedPreferences prefs = context
                .getApplicationContext()
                .getSharedPreferences(ENDPOINT_PREFS_NAME, Context.MODE_PRIVATE);

        // The saved endpoint defaults to the package endpoint. With no blocked-until value, the
        // saved endpoint is always used.
        String savedEndpoint = prefs.getString(NameUtils.EndpointPreferences.ENDPOINT, packageEndpoint);
        String blockTime = prefs.getString(NameUtils.EndpointPreferences.BLOCKED_UNTIL, null);
        String endpoint = savedEndpoint;

        if (blockTime  != null) {
            boolean canUseSavedEndpoint;
            try {
                // The date parses to the start of that day in the default time zone. The saved
                // endpoint is kept up to and including that instant. After it, or if the text does
                // not parse, the package endpoint is returned.
                Date unblockDate = DATE_FORMAT.parse(blockTime);
                Date now = new Date();
                canUseSavedEndpoint = !now.after(unblockDate);
            } catch (Exception e) {
                canUseSavedEndpoint = false;
            }

            if (!canUseSavedEndpoint) {
                endpoint = packageEndpoint;
            }
        }

        return endpoint;
    }

    public void savePreviousSessionToken(String previousSessionToken, String appToken) {
        String key = "previousSessionToken";

        if (appToken != null) {
            // Tokens are stored per app token under "previousSessionToken" plus that token. A null
            // app token uses the bare key.
            key += appToken;
        }

        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(key, previousSessionToken);
        editor.commit();
    }

    public static void saveEndpoint(Context context, String endpoint, String blockedUntilDate) {
        context.getApplicationContext()
                .getSharedPreferences(ENDPOINT_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(NameUtils.EndpointPreferences.ENDPOINT, endpoint)
                .putString(NameUtils.EndpointPreferences.BLOCKED_UNTIL, blockedUntilDate)
                .apply();
    }

    public String getPreviousSessionToken(String appToken) {
        String key = "previousSessionToken";
        if (appToken != null) {
            key += appToken;
        }

        // The token can be read once: the key is removed right after reading, so a second call
        // returns null.
        String token = prefs().getString(key, null);

        SharedPreferences.Editor editor = prefs().edit();
        editor.remove(key);
        editor.commit();

        return token;
    }

    private static String loadAutoUpdateInfo(Context context) {
        String result = context.getApplicationContext()
                .getSharedPreferences(AUTOUPDATE_PREFS_NAME, Context.MODE_PRIVATE)
                .getString("autoUpdateInfo", null);
        return result;
    }

    public static void saveAutoUpdateInfo(Context context, long bundleLastModified) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(AUTOUPDATE_PREFS_NAME, Context.MODE_PRIVATE);
        VersionInfo versionInfo = new VersionInfo(bundleLastModified);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("autoUpdateInfo", versionInfo.toJson());
        editor.commit();
    }

    private SharedPreferences prefs() {
        return prefs;
    }

    public String getTesterId() {
        return testerId;
    }
}
