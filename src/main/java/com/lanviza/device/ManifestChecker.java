/*
 * Checks, once per reset, that the host app's manifest declares the feedback activity and that the
 * network-state permission is granted, posting an event to the given queue and logging a warning
 * for each one missing. The activity names and granted permissions are read from the
 * PackageManager on first use and cached in two sets, reused while non-empty. reset clears only
 * the once-only flags, so later checks run again against the cached sets.
 */
package com.lanviza.device;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.events.FeedbackActivityMissingEvent;
import com.lanviza.events.MissingNetworkPermissionEvent;
import com.lanviza.queue.EventQueue;

import java.util.HashSet;
import java.util.Set;

public class ManifestChecker {

    /**
     * Filled lazily; an empty set counts as not yet loaded, so a package with no activities, or a
     * failed lookup, is queried again on each call.
     */
    private final Set<String> activities = new HashSet<String>();
    private final Set<String> permissions = new HashSet<String>();

    /**
     * Set once the matching check has run, whatever it found; only reset clears them.
     */
    private boolean activityChecked = false;
    private boolean permissionChecked = false;

    /**
     * Returns the cached field itself, not a copy, so every caller shares one set.
     */
    Set<String> getActivities(Context context) {
        if (activities.size() == 0) {
            try {
                // Looks up this app's own package; a NameNotFoundException leaves the set empty
                // and the next call retries.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
                // packageInfo.activities is null when the package declares no activities.
                if (packageInfo.activities != null) {
                    for (ActivityInfo activityInfo : packageInfo.activities) {
                        activities.add(activityInfo.name);
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) { }
        }
        return activities;
    }

    @SuppressWarnings("Convert2streamapi")
    Set<String> getRequestedPermissions(Context context) {
        // Same empty-means-unloaded rule as getActivities.
        if (permissions.size() == 0) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                // only collecting granted permissions; the array is null when none are requested
                for (int k = 0; packageInfo.requestedPermissions != null && k < packageInfo.requestedPermissions.length; k++) {
                    // requestedPermissionsFlags runs parallel to requestedPermissions, so index k
                    // holds the flags of permission k; a nonzero AND with the granted bit keeps
                    // it, while declared but ungranted permissions are left out.
                    if ((packageInfo.requestedPermissionsFlags[k] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        permissions.add(packageInfo.requestedPermissions[k]);
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) { }
        }
        return permissions;
    }

    public void checkFeedbackActivity(Context context, EventQueue eventQueue) {
        if (activityChecked) {
            return;
        }

        Set<String> existingActivities = getActivities(context);
        // Matched against the fully qualified class name, which is the form ActivityInfo.name
        // holds.
        boolean hasFeedbackActivity =
                existingActivities.contains("com.lanviza.activities.ProvideFeedbackActivity");

        if (!hasFeedbackActivity) {
            eventQueue.add(new FeedbackActivityMissingEvent());
            Log.w(AppConstants.TAG, "You must add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\" android:configChanges=\"orientation|screenSize\"/> to your AndroidManifest.xml in order to enable auto updates. See: https://docs.example/Android/Manual_integration_with_Eclipse_and_Ant.html");
        }

        // Set even when the activity was missing, so the event and warning appear only once until
        // reset.
        activityChecked = true;
    }

    public void checkNetworkPermission(Context context, EventQueue eventQueue) {
        if (permissionChecked) {
            return;
        }

        Set<String> requestedPermissions = getRequestedPermissions(context);
        // Only a granted permission counts here, because the set holds just granted ones.
        boolean hasNetworkPermission =
                requestedPermissions.contains(android.Manifest.permission.ACCESS_NETWORK_STATE);

        if (!hasNetworkPermission) {
            eventQueue.add(new MissingNetworkPermissionEvent());
            Log.w(AppConstants.TAG, "You must add <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" /> to your AndroidManifest.xml in order to enable auto updates. See: https://docs.example/Android/Manual_integration_with_Eclipse_and_Ant.html");
        }

        permissionChecked = true;
    }

    /**
     * The cached sets stay as they are, so checks after reset compare against the values read
     * earlier.
     */
    public void reset() {
        activityChecked = false;
        permissionChecked = false;
    }
}
