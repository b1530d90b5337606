package com.lanviza.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.core.ExceptionReporter;
import com.lanviza.utils.views.ScreenshotData;

/**
 * Remembers across process restarts whether the last session crashed, using shared preferences.
 */
public class CrashSessionState extends ExceptionReporter {

    // key used for storing information about crash in shared preferences
    private final static String crashFlagKey = "lanviza.didLastSessionCrash";
    private final static String crashTimeKey = "lanviza.lastSessionCrashedTime";

    private Boolean crashFlag = null;

    @Override
    public void onCrash(Context context, ScreenshotData screenshotData) {
        if (context == null) {
            Log.d(AppConstants.TAG, "onCrash: Context cannot be null");
            return;
        }
        // The cached value is reset so the next check reads the flag that has just been stored.
        crashFlag = null;
        preferences(context).edit()
			.putBoolean(crashFlagKey, true)
			.putLong(crashTimeKey, System.currentTimeMillis())
			.commit();
    }

    @Override
    public void onResume() {
        clearCrashFlag();
    }

    /**
     * Returns the last crash time, or -1 if there has not been a crash.
     * @param context Context
     * @return time of the last crash in milliseconds
     */
    public long getLastCrashTime(Context context) {
        if (context == null) {
            Log.d(AppConstants.TAG, "lastSessionCrashedTime: Context cannot be null");
            return -1;
        }
        return preferences(context).getLong(crashTimeKey, -1);
    }

    public boolean didLastSessionCrash(Context context) {
        if (context == null) {
            Log.d(AppConstants.TAG, "didLastSessionCrash: Context cannot be null");
            return false;
        }
        // Only the first check in a process reads the stored flag and deletes it; later calls
        // reuse the cached value until it is cleared.
        if (crashFlag == null) {
            SharedPreferences prefs = preferences(context);
            crashFlag = prefs.getBoolean(crashFlagKey, false);
            // the stored flag is cleared once it has been read
            prefs.edit().remove(crashFlagKey).apply();
        }
        return crashFlag;
    }

    public void clearCrashFlag() {
        // This changes only the cached value; the stored preference is left as it is.
        crashFlag = false;
    }

    private SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
    }

	@Override
	public void onContextReady(Context context) {

        // read and clear the stored crash flag
        didLastSessionCrash(context);
    }
}
