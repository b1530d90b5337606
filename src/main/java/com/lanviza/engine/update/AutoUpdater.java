/*
 * Drives the offer to install a new version. parseData stores the download key, version, token and
 * download URL from a server response, and show displays the dialog on an activity. The dialog's
 * buttons then either open the URL through a view intent or report failure. Failures reach the
 * callback as status 0 when there is no usable activity, 1 on a parse error, 2 on decline and 7 on
 * an empty URL.
 */
package com.lanviza.engine.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.util.constants.Keys;
import com.lanviza.util.system.DialogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdater implements UpdateController, AutoUpdateDialog.DialogListener {

    /**
     * Starts true, so show displays nothing until parseData has succeeded.
     */
    private boolean invalid = true;
    /**
     * Set only by reset and never cleared here, so after any failure or decline isAvailable stays
     * false for this instance.
     */
    private boolean disabled = false;

    private final UpdateCallback callback;

    private String downloadKey;
    private String version;
    private String downloadUrl;

    private String token;
    private AlertDialog dialog;

    /**
     * Holds the closure that builds and shows the dialog. It is created on the first show with an
     * activity and reused by later calls.
     */
    private PendingShow pendingShow;

    public AutoUpdater(UpdateCallback callback) {
        this.callback = callback;
    }

    /**
     * Dismisses any dialog before clearing the parsed data and the pending show.
     */
    private void reset() {
        dismiss();
        downloadKey = null;
        version = null;
        token = null;
        invalid = true;
        pendingShow = null;
        disabled = true;
    }

    @Override
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                DialogManager.dismiss(dialog);
            }
            // The reference is dropped even when the dialog was not showing, so the next show
            // builds a fresh one.
            dialog = null;
        }
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void parseData(JSONObject json) {
        try {
            downloadKey = json.getString(Keys.DOWNLOAD_KEY);
            version = json.getString(Keys.VERSION);
            token = json.getString(Keys.TOKEN);
            // The URL is optional, so a missing one becomes an empty string here and is rejected
            // later in show.
            downloadUrl = json.optString(Keys.DOWNLOAD_URL);

            // Reached only after all three required fields parse, since getString throws on the
            // first one missing.
            invalid = false;
        } catch (JSONException e) {
            invalid = true;
            Log.d(AppConstants.TAG, "Fail to update, can parse data", e);
            callback.onFailed(1);
        }
    }

    @Override
    public void show(Activity activity, boolean isActivityReset) {
        // With a pending show already present it runs directly, and the invalid and URL checks
        // below are skipped.
        if (pendingShow != null) {
            pendingShow.show(activity, isActivityReset);
            return;
        } else if (activity != null) {
            pendingShow = new PendingShow() {
                @Override
                public void show(Activity activity, boolean isActivityReset) {
                    // An activity reset suppresses display. Any earlier dialog is dismissed so
                    // only one exists at a time.
                    if (!isActivityReset && activity != null) {
                        if (dialog != null) {
                            dismiss();
                        }

                        dialog = AutoUpdateDialog.createDialog(activity, version, AutoUpdater.this);

                        // A finishing activity gets no dialog, and errors from showing are logged
                        // and swallowed.
                        if (!activity.isFinishing()) {

                            try {
                                dialog.show();
                                DialogManager.afterShow(dialog);
                            } catch (Throwable t) {
                                Log.d(AppConstants.TAG, "Can't show auto update dialog", t);
                            }
                        }
                    }
                }
            };
        }
        // An invalid state discards the new pending show, so a later call rebuilds it.
        if (invalid) {
            pendingShow = null;
            return;
        }
        // A null activity counts as failure only outside a reset; during a reset the call falls
        // through and shows nothing.
        if (activity == null && (!isActivityReset)) {
            Log.d(AppConstants.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            reset();
            callback.onFailed(0);
            return;
        }

        if (TextUtils.isEmpty(downloadUrl)) {
            Log.w(AppConstants.TAG, "Auto update download url is empty");
            reset();
            callback.onFailed(7);
            return;
        }

        // For example, the first valid call with an activity builds the pending show, passes both
        // checks and shows the dialog on it.
        if (activity != null && pendingShow != null) {
            pendingShow.show(activity, isActivityReset);
        }
    }

    @Override
    public void onAccepted(Activity activity) {
        // The dialog can outlive its activity, so the activity is rechecked before the intent is
        // started.
        if (activity == null || activity.isFinishing()) {
            Log.d(AppConstants.TAG, "Fail to update, there is no Activity");
            reset();
            callback.onFailed(0);
            return;
        }

        // The reference is cleared only when the intent was started.
        if (openUrl(activity, downloadUrl)) {
            dialog = null;
        }
    }

    private boolean openUrl(Activity activity, String url) {
        if (url == null) {
            Log.w(AppConstants.TAG, "Missing downloadUrl");
            return false;
        }

        // The view intent leaves it to the system to choose an app for the URL.
        Uri uri = (Uri.parse(url).buildUpon()).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);

        return true;
    }

    @Override
    public void onDeclined() {
        reset();
        callback.onFailed(2);
    }

    @Override
    public boolean isAvailable() {
        return (!disabled && downloadKey != null);
    }

    private interface PendingShow {
        public void show(Activity activity, boolean isActivityReset);
    }
}
