package com.lanviza.modules.sensors.scheduledSensors;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.events.Event;
import com.lanviza.util.view.BitmapUtils;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles foreground application monitoring, sends Foreground Application events
 */
public class ForegroundAppSensor extends ScheduledSensor {

    private ActivityManager activityManager;
    private PackageManager packageManager;
    private String lastPackage = null; // last encountered package name

    public ForegroundAppSensor(EventQueue queue, ActivityManager manager, PackageManager pm) {
        super(queue);
        this.activityManager = manager;
        this.packageManager = pm;
    }

    private byte[] encodeAppIcon(PackageInfo packageInfo) {
        try {
            Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
            Bitmap bmap = BitmapUtils.fromDrawable(drawable);

            if (bmap != null) {
                Log.d(AppConstants.TAG, "App icon is " + bmap.getWidth() + "x" + bmap.getHeight() + " pixels");

                // Icons wider or taller than 128 pixels are not encoded, and null is returned.
                if (bmap.getWidth() > 128 || bmap.getHeight() > 128) {
                    Log.d(AppConstants.TAG, "Icon is too big, not sending to server");
                } else {
                    return BitmapUtils.toBytes(bmap);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        return null;
    }

    private String topPackageName() {
        if (activityManager == null) {
            return null; // can't do anything without activity manager
        }

        try {
            // Only the top task is requested; an empty list throws at get(0), which makes the
            // result null.
            List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo topTaskInfo = taskInfoList.get(0);
            ComponentName topActivity = topTaskInfo.topActivity;
            return topActivity.getPackageName();
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, String> buildForegroundInfo() {
        if (activityManager == null || packageManager == null) {
            return null;
        }

        try {
            // Queries the top task again instead of reusing topPackageName(), so it may see
            // another package if the foreground changed in between.
            List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo topTaskInfo = taskInfoList.get(0);
            ComponentName topActivity = topTaskInfo.topActivity;
            PackageManager pm = packageManager;
            PackageInfo packageInfo = pm.getPackageInfo(topActivity.getPackageName(), 0);

            Map<String, String> eventData = new HashMap<>(4);
            eventData.put("taskName", packageInfo.applicationInfo.loadLabel(pm).toString());
            eventData.put("packageName", packageInfo.applicationInfo.packageName);
            eventData.put("className", packageInfo.applicationInfo.className);

            return eventData;
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    @Override
    public void collect() {
        String topPackage = topPackageName();
        // Null means no activity manager or a failed lookup; no event is queued.
        if (topPackage == null) {
            return; // safety first
        }

        if (lastPackage == null || !lastPackage.equals(topPackage)) {
            // either no foreground group (i.e. it's null => this is the first run) or a change happened
            // we need to extract app metadata for reporting and report application change!
            Map<String, String> data = buildForegroundInfo();
            if (data != null) {
                // Updated only after the metadata was built, so a failed lookup is retried on the
                // next call.
                lastPackage = topPackage;

                Event foregroundAppEvent = new Event(Event.FOREGROUND_PROCESS_TYPE, data);
                getQueue().add(foregroundAppEvent);
            }
        }
    }

}
