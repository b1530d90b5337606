package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.events.Event;
import com.lanviza.util.io.StreamUtils;
import com.lanviza.queue.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports CPU performance to CPU Load event.
 */
public class CpuPerformanceSensor extends ScheduledSensor {
    private static final int BUFFER_SIZE = 1024;
    private long lastUserTime = 0;
    private long lastSystemTime = 0;
    private String statPath = "/proc/" + android.os.Process.myPid() + "/stat";

    public CpuPerformanceSensor(EventQueue eventQueue) {
        super(eventQueue);
    }

    @Override
    public void collect() {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(statPath), BUFFER_SIZE);
            // Fields follow the proc stat format: index 13 is utime, 14 is stime, 19 is the thread
            // count, in clock ticks for the times.
            String[] toks = br.readLine().split(" ");
            long userTime = Long.parseLong(toks[13]);
            long systemTime = Long.parseLong(toks[14]);
            long threads = Long.parseLong(toks[19]);

            // adding the map of results
            Map<String, Object> eventData = new HashMap<>(4);
            // Deltas since the previous call; on the first call the previous values are 0, so
            // totals since process start are reported.
            eventData.put("utime", userTime - lastUserTime);
            eventData.put("stime", systemTime - lastSystemTime);
            eventData.put("threads", threads);

            lastUserTime = userTime;
            lastSystemTime = systemTime;

            // Adding a new CpuLoad event to the events list
            Event cpuLoadEvent = new Event(Event.CPU_INFO_TYPE, eventData);
            getQueue().add(cpuLoadEvent);
        } catch (Exception e) {
            // Do not throw exception here.
        } finally {
            StreamUtils.close(br);
        }
    }
}
