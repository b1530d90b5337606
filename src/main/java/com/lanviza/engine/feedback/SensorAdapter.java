/*
 * A SensorListener whose every callback has an empty body, so a subclass can override just the
 * callbacks it needs and ignore the rest.
 */
package com.lanviza.engine.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.lanviza.engine.feedback.SensorListener;
import com.lanviza.engine.feedback.SensorSample;

public class SensorAdapter implements SensorListener {
    @Override
    public void onEvent(final SensorSample sample) {

    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

    }

    @Override
    public void onSensorChanged(final SensorEvent event) {

    }
}
