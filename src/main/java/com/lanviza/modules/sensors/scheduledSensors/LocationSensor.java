package com.lanviza.modules.sensors.scheduledSensors;

import android.location.Location;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.events.Event;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles location change and reports it via Location event.
 */
public class LocationSensor extends ScheduledSensor implements LogControl, LogSink {
    private static final String LAT_KEY = "lat";
    private static final String LONG_KEY = "long";
    private static final String ACCURACY_KEY = "accuracy";

    private double latitude = 0D;
    private double longitude = 0D;
    private float accuracy = 0F;

    private double lastLatitude = 0D;
    private double lastLongitude = 0D;
    private float lastAccuracy = 0F;

    private boolean muted = false;
    private boolean quit = false;

    private boolean errorLogged = false;

    public LocationSensor(EventQueue eventQueue) {
        super(eventQueue);
    }

    /**
     * Handles received location updates
     */
    public void onLocation(Location location) {
        try {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Without accuracy 0 is used, the same as the starting value.
            accuracy = location.hasAccuracy() ? location.getAccuracy() : 0F;

            // Reports at once instead of waiting for the next scheduled call.
            collect();
        } catch (Exception e) {
            // Only the first failure is logged, so repeated bad updates do not flood the log.
            if (!errorLogged) {
                Log.e(AppConstants.TAG, "Error in onLocationChange", e);
                errorLogged = true;
            }
        }
    }

    @Override
    public void collect() {
        // quit is never cleared, while mute() and unmute() toggle muted; values received while
        // muted are sent by the first collect() after unmute.
        if (muted || quit) {
            return; // we agreed to shut up, we do as told
        }

        boolean changed = false;

        // Last values start at 0, so a first fix at exactly 0, 0 without accuracy queues no event.
        if (lastLatitude != latitude) {
            lastLatitude = latitude;
            changed = true;
        }
        if (lastLongitude != longitude) {
            lastLongitude = longitude;
            changed = true;
        }
        if (lastAccuracy != accuracy) {
            lastAccuracy = accuracy;
            changed = true;
        }

        if (changed) {
            Map<String, Object> eventData = new HashMap<>(4);
            eventData.put(LAT_KEY, lastLatitude);
            eventData.put(LONG_KEY, lastLongitude);
            // Accuracy is widened to double to match the other values in the event.
            eventData.put(ACCURACY_KEY, (double) lastAccuracy);

            Event locationEvent = new Event(Event.GPS_TYPE, eventData);

            getQueue().add(locationEvent);
        }
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void mute() {
        muted = true;
    }

    @Override
    public void quit() {
        quit = true;
    }

    @Override
    public void unmute() {
        muted = false;
    }
}
