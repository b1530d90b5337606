/*
 * Runs on a Timer thread and, on each tick, calls collect on every registered ScheduledSensor in
 * the order added. The collector list is guarded by its own monitor, so add, remove and clear from
 * other threads wait for a tick in progress. mute skips ticks but keeps the task scheduled; quit
 * clears the list and cancels the task.
 */
package com.lanviza.device;

import com.lanviza.modules.sensors.scheduledSensors.ScheduledSensor;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.TimerTask;

public class PeriodicSensorTask extends TimerTask implements LogControl, LogSink {
    /**
     * Volatile: quit and mute are called from other threads and must be seen by the timer thread.
     */
    private volatile boolean quitting = false;
    private volatile boolean muted = false;
    private final List<ScheduledSensor> collectors = new ArrayList<ScheduledSensor>();

    public void addCollector(ScheduledSensor collector) {
        synchronized (collectors) {
            collectors.add(collector);
        }
    }

    public void removeCollector(ScheduledSensor collector) {
        synchronized (collectors) {
            collectors.remove(collector);
        }
    }

    @Override public void quit() {
        quitting = true;
        clearCollectors();
        cancel();
    }

    @Override public void run() {
        // Checked before taking the lock, so a tick already inside the loop still finishes after
        // quit or mute.
        if (muted || quitting) {
            return;
        }

        synchronized (collectors) {
            ListIterator<ScheduledSensor> listIterator = collectors.listIterator();

            while (listIterator.hasNext()) {
                ScheduledSensor collector = listIterator.next();
                collector.collect();
            }
        }
    }

    public boolean isFinished() {
        // True only once quit has run and the list is empty.
        return quitting && collectors.size() == 0;
    }

    public void clearCollectors() {
        synchronized (collectors) {
            collectors.clear();
        }
    }

    @Override public boolean isMuted() {
        return muted;
    }

    @Override public void mute() {
        muted = true;
    }

    @Override public void unmute() {
        muted = false;
    }
}
