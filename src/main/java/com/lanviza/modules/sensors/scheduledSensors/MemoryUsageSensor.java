package com.lanviza.modules.sensors.scheduledSensors;

import android.app.ActivityManager;

import com.lanviza.events.Event;
import com.lanviza.util.io.StreamUtils;
import com.lanviza.queue.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports memory data to Memory Snapshot event.
 */
public class MemoryUsageSensor extends ScheduledSensor {

    private static final String SHARED_KEY = "shared";
    private static final String PRIVATE_KEY = "private";
    private static final String JAVA_USED_KEY = "javaUsedMemory";

    private final static Pattern VM_RSS_PATTERN = Pattern.compile("VmRSS:\\s*(\\d+)\\s*kB");

    private final int pid;

    private long lastPrivate = -1;
    private long lastJavaUsed = -1;

    public MemoryUsageSensor(EventQueue queue) {
        this(queue, null);
    }

    public MemoryUsageSensor(EventQueue queue, ActivityManager manager) {
        super(queue);
        pid = android.os.Process.myPid();
    }

    @Override
    public void collect() {
        // Reads VmRSS, the resident set size in kB, from the process's own status file.
        String filename = "/proc/" + pid + "/status";

        BufferedReader br = null;

        long rssBytes = 0;

        try {
            br = new BufferedReader(new FileReader(filename), 8192);
            String line;
            while ((line = br.readLine()) != null) {
                final Matcher matcher = VM_RSS_PATTERN.matcher(line);
                if (matcher.matches()) {
                    int rsskb = Integer.valueOf(matcher.group(1));
                    // Example: VmRSS 51200 kB gives 52428800 bytes.
                    rssBytes += rsskb * 1024L; // convert KB to Bytes
                }
            }

            // get java heap memory usage
            long javaHeapUsage = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

            // fire an event only when values have changed
            if (lastPrivate != rssBytes || lastJavaUsed != javaHeapUsage) {
                lastPrivate = rssBytes;
                lastJavaUsed = javaHeapUsage;

                Map<String, Object> eventData = new HashMap<>(4);
                eventData.put(SHARED_KEY, (long) 0); // always reported as 0
                eventData.put(PRIVATE_KEY, lastPrivate);
                eventData.put(JAVA_USED_KEY, lastJavaUsed);

                // Adding a new MemorySnapshot event to the events list
                Event memSnapEvent = new Event(Event.MEMORYINFO_TYPE, eventData);
                getQueue().add(memSnapEvent);
            }
        } catch (Throwable t) {
            // Do not throw exception from here
        }

        // Placed after the catch, so the reader is closed on failure too.
        StreamUtils.close(br);
    }
}
