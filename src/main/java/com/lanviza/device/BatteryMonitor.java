package com.lanviza.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.core.ExceptionReporter;
import com.lanviza.core.SessionHost;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * This class monitors battery changes as well as gather basic
 * information about battery when a session starts.
 */
public class BatteryMonitor extends ExceptionReporter {
    private static final String KEY_HEALTH = "health";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_PLUGGED = "plugged";
    private static final String KEY_PRESENT = "present";
    private static final String KEY_SCALE = "scale";
    private static final String KEY_STATUS = "status";
    private static final String KEY_TECHNOLOGY = "technology";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_VOLTAGE = "voltage";

    /**
     * Keyed by the application context that every registration goes to, so the receiver is never
     * registered twice; the weak key lets a dropped context leave the map without an explicit
     * removal.
     */
    WeakHashMap<Context, BroadcastReceiver> registeredReceivers = new WeakHashMap<Context, BroadcastReceiver>();

    final SessionHost host;

    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive before the session has an event queue, and those are dropped.
            if (host.getEventQueue() == null) {
                return;
            }

            // The receiver stays registered between recordings, so this check alone decides
            // whether an update becomes an event.
            if (host.isRecording()) {
                Map<String, Object> batteryInfo = extractBatteryInfo(intent);
                host.getEventQueue().add(new Event(Event.BATTERY_TYPE, batteryInfo));
            }
        }
    };

    public BatteryMonitor(SessionHost host) {
        this.host = host;
    }

    private void registerBatteryReceiver(Context context) {
        try {
            // Registration goes to the application context, so that is the map key whichever
            // context the caller passes.
            if (!host.getOptions().shouldMonitorBattery() || registeredReceivers.containsKey(context.getApplicationContext())) {
                return;
            }

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
            // at once; this gives the session-start snapshot.
            context.getApplicationContext().registerReceiver(batteryReceiver, intentFilter);
            registeredReceivers.put(context.getApplicationContext(), batteryReceiver);
            Log.d(AppConstants.TAG, "Registered battery receiver " + this + " on " + context);
        } catch (Throwable ignored) { }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming outside a recording does not register; the session-start path registers without
        // this check.
        if (!host.isRecording()) {
            return;
        }

        registerBatteryReceiver(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Unregistering runs whether or not recording is on, so a receiver added at session start
        // is removed on the first activity pause.
        unregisterBatteryReceiver(activity);
    }

    private void unregisterBatteryReceiver(Context context) {
        try {
            if (!host.getOptions().shouldMonitorBattery()) {
                return;
            }

            // Removing first means a later failure in unregisterReceiver still forgets the entry,
            // so the next resume registers again.
            BroadcastReceiver batteryReceiver = registeredReceivers.remove(context.getApplicationContext());

            if (batteryReceiver == null) {
                return;
            }

            Log.d(AppConstants.TAG, "Unregistering battery receiver " + batteryReceiver + " from context "
                    + context);

            // Must match the application context used in registerBatteryReceiver, or Android rejects the
            // receiver as not registered there.
            context = context.getApplicationContext();
            context.unregisterReceiver(batteryReceiver);
        } catch (Throwable ignored) { }
    }

    @Override
    public void onMetadata(Context context, JSONObject checkpointResult) {
        registerBatteryReceiver(context);
    }

    /**
     * Every integer field defaults to 0 when the extra is absent, so 0 can mean either "missing"
     * or a real zero reading.
     */
    private Map<String, Object> extractBatteryInfo(Intent intent) {
        Map<String, Object> batteryInfo = new HashMap<String, Object>(16);
        batteryInfo.put(KEY_HEALTH, intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0));
        batteryInfo.put(KEY_LEVEL, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
        batteryInfo.put(KEY_PLUGGED, intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        batteryInfo.put(KEY_SCALE, intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
        batteryInfo.put(KEY_STATUS, intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
        batteryInfo.put(KEY_TEMPERATURE, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
        batteryInfo.put(KEY_VOLTAGE, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
        Bundle extras = intent.getExtras();

        // Present and technology are read from the bundle directly and are left out entirely when
        // the intent has no extras.
        if (extras != null) {
            batteryInfo.put(KEY_PRESENT, extras.getBoolean(KEY_PRESENT));
            batteryInfo.put(KEY_TECHNOLOGY, extras.getString(KEY_TECHNOLOGY));
        }

        return batteryInfo;
    }
}
