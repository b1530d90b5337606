package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.queue.EventQueue;

/**
 * Base class for all sensors that are handled on a given interval.
 */
abstract public class ScheduledSensor {
    private final EventQueue queue;

    /**
     * Subclasses implement collect(); each call reads its source and may add events to the queue
     * given here.
     */
    public ScheduledSensor(EventQueue queue) {
        this.queue = queue;
    }

    /**
     * Collects data from the sensor
     */
    abstract public void collect();

    /**
     * Returns client event queue that can be used to report events.
     */
    protected EventQueue getQueue() {
        return queue;
    }
}
