package com.lanviza.modules.sensors.scheduledSensors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports network connectivity events, connection status changes.
 */
public class ConnectivitySensor extends ScheduledSensor {
    final private static int TYPE_MOBILE = 0;
    final private static int TYPE_WIFI = 1;
    final private static int TYPE_NONE = -1;

    /**
     * -2 matches no handled type, so the first collect() of each sensor, and so of each session,
     * always reports.
     */
    private int lastType = -2;

    private final ConnectivityManager connectivityManager;

    public ConnectivitySensor(EventQueue eventQueue, ConnectivityManager connectivityManager) {
        super(eventQueue);
        this.connectivityManager = connectivityManager;
        // Reports the current state at once instead of waiting for the first scheduled call.
        collect();
    }

    private void reportType(int type) {
        Map<String, Object> eventData = new HashMap<>(1);
        eventData.put("type", type);

        Event connectivityEvent = new Event(Event.META_TYPE, eventData);

        getQueue().add(connectivityEvent);
    }

    @Override
    public void collect() {
        NetworkInfo activeNetworkInfo = null;

        try {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable e) {
            Log.d(AppConstants.TAG, "CTS: " + e.getMessage());
        }

        int type = activeNetworkInfo != null ? activeNetworkInfo.getType() : TYPE_NONE;

        if (type == lastType) {
            return;
        }

        // we have new state
        switch (type) {
            case TYPE_NONE:
                reportType(Event.META_TYPE_NO_CONNECTION);
                break;
            case TYPE_MOBILE:
                reportType(Event.META_TYPE_MOBILE_CONNECTION);
                break;
            case TYPE_WIFI:
                reportType(Event.META_TYPE_WIFI_CONNECTION);
                break;
        }

        lastType = type;
    }
}
