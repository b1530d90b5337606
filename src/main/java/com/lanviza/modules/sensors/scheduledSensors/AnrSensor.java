package com.lanviza.modules.sensors.scheduledSensors;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.data.json.DataMap;
import com.lanviza.e.json.SafeJsonArray;
import com.lanviza.events.Event;
import com.lanviza.utils.format.ThrowableFormatter;
import com.lanviza.queue.EventQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnrSensor extends ScheduledSensor {

    /**
     * A pending check older than this many milliseconds when collect() runs is reported as an ANR.
     */
    private static final long ANR_THRESHOLD_MS = 4000L;
    private static final String DELAY_KEY = "delay";

    private Handler handler = null;

    /**
     * -1 means no check is pending; otherwise it holds the post time of the pending AnrCheckTask.
     * Read and written under lock.
     */
    private long lastTick = -1;

    private final Object lock = new Object();

    private final AnrSensorStateProvider stateProvider;

    public interface AnrSensorStateProvider {
        boolean hasAppCrashed();

        long getSessionStartTime();
    }


    /**
     * Stores the times of collect() calls made while a posted check has not been handled yet.
     */
    private final List<Long> samples = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * When true, an ANR error was reported for the pending check
     */
    private boolean reported = false;

    public AnrSensor(EventQueue eventQueue, AnrSensorStateProvider stateProvider) {
        super(eventQueue);
        this.stateProvider = stateProvider;
    }

    /**
     * Queues the ANR event with every thread's stack and sets reported, so each pending check
     * yields at most one report until finishCheck clears it.
     */
    private void reportAnr() {
        DataMap event = new DataMap();
        event.put("type", Event.META_TYPE_APP_NOT_RESPONDING);
        event.put("data", captureThreadStacks());

        Event anrEvent = new Event(Event.META_TYPE, event);
        getQueue().add(anrEvent);

        reported = true;
    }

    private long getLastTick() {
        synchronized (lock) {
            return this.lastTick;
        }
    }

    /**
     * Created lazily on the main looper; returns null when no main looper exists, and collect()
     * then posts no check.
     */
    private Handler getHandler() {
        if (handler == null) {
            final Looper looper = Looper.getMainLooper();
            if (looper != null) {
                handler = new Handler(looper);
            }
        }
        return handler;
    }

    private SafeJsonArray captureThreadStacks() {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();

        Set<Thread> threads = map.keySet();

        boolean foundMainThread = false;
        SafeJsonArray output = new SafeJsonArray();
        for (Thread t : threads) {
            if ("main".equals(t.getName())) {
                foundMainThread = true;
            }

            DataMap current = snapshotThread(t);
            output.put(current);
        }

        // Adds the main looper's thread when no thread named "main" was listed, so the report
        // always carries it.
        if (!foundMainThread) {
            Thread mainThread = Looper.getMainLooper().getThread();
            DataMap current = snapshotThread(mainThread);
            output.put(current);
        }

        return output;
    }

    @Override
    public void collect() {
        final long lastTick = getLastTick();
        final boolean hasAppCrashed = stateProvider.hasAppCrashed();

        // no ANR is reported once the app has crashed
        if (hasAppCrashed) {
            return;
        }

        if (lastTick != -1L) { // lastTick == -1 when last check was confirmed to finish successfully
            long currentTimestamp = System.currentTimeMillis();
            // Every collect() made while the check is pending is recorded; finishCheck uses only
            // the newest one.
            samples.add(currentTimestamp);

            /*
             * should report ANR only if not already reported
             */
            boolean shouldReportANR = currentTimestamp - lastTick > ANR_THRESHOLD_MS && !reported;
            // Example: posted at 10000, collect at 14500 gives 4500 > 4000, so an ANR is queued
            // and the queue flushed at once.
            if (shouldReportANR) {
                reportAnr();
                getQueue().flush();
            }
        } else {
            if (getHandler() != null) {
                // AnrCheckTask's constructor sets lastTick before the post, so the next collect()
                // already sees this check as pending.
                handler.post(new AnrCheckTask(System.currentTimeMillis()));
            }
        }
    }

    void setLastTick(long lastTick) {
        synchronized (lock) {
            this.lastTick = lastTick;
        }
    }

    private void recordDelay(long delay, long timestamp) {
        Map<String, Object> event = new HashMap<>(1);
        event.put(DELAY_KEY, delay);

        Event anrLoadEvent = new Event(Event.RESPONSIVENESS_TYPE, event);
        // Event time is seconds since session start, e.g. a timestamp 2500 ms after start gives
        // 2.5.
        anrLoadEvent.setEventTime((float) (timestamp - stateProvider.getSessionStartTime()) / 1000f);

        // Adding a new ANR delay event to the events list
        getQueue().add(anrLoadEvent);
    }

    private DataMap snapshotThread(Thread t) {
        DataMap current = new DataMap();

        String name = t.getName();
        current.put("name", name);

        long id = t.getId();
        current.put("id", id);

        StackTraceElement[] stacktrace = t.getStackTrace();
        String formatted = ThrowableFormatter.format(stacktrace);
        current.put("stacktrace", formatted);

        return current;
    }

    private class AnrCheckTask implements Runnable {

        private final long postTime;

        public AnrCheckTask(long postTime) {
            this.postTime = postTime;
            markStart();
        }

        private void markStart() {
            setLastTick(postTime);
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // How long the main looper took to run this task after it was posted.
            long delay = currentTime - postTime;
            recordDelay(delay, postTime);

            finishCheck(delay);
        }

        private void finishCheck(long latestDelay) {
            // Cleared before the samples block, so a collect() running in between may already post
            // the next check.
            setLastTick(-1);

            /*
             * log the total delay -- samples are cleared, so we need to check
             * the last time before we clear them.
             */
            synchronized (samples) {
                if (!samples.isEmpty()) {
                    // Records the same delay again, timestamped at the last collect() seen while
                    // the check was pending.
                    recordDelay(latestDelay, samples.get(samples.size() - 1));
                }

                samples.clear(); // empty the samples to start counting from 0
                reported = false; // reset the anr-reported state
            }
        }
    }
}
