package com.lanviza.engine.feedback;

import android.hardware.SensorEventListener;

/**
 * Sensor callbacks plus one for a processed sample.
 */
public interface SensorListener extends SensorEventListener {

    /**
     * Gets a processed sample; SensorSample carries no data, so only the call itself matters.
     */
    void onEvent(SensorSample sample);
}
