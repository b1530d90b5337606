package com.lanviza.modules.sensors.scheduledSensors;

import android.net.TrafficStats;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Monitors network data transfer (incoming and outgoing) and reports it via. Network Throughput event.
 */
public class NetworkThroughputSensor extends ScheduledSensor {
    private int uid; // this app UID, only local data transfer is monitored

    private long lastRx = -1, lastTx = -1; // last sampled RX and TX values

    /**
     * Bytes to exclude from reported traffic; any part not yet absorbed carries over to later
     * calls.
     */
    private long overheadRx = 0, overheadTx = 0; // overhead subtracted from the measured values

    public void addOverheadRxTx(long rx, long tx) {
        overheadTx += tx;
        overheadRx += rx;
    }

    @Override
    public void collect() {
        long currentRx = TrafficStats.getUidRxBytes(uid);
        long currentTx = TrafficStats.getUidTxBytes(uid);

        if (currentRx != lastRx || currentTx != lastTx) {
            // Clamped at 0 so a counter that drops counts as no traffic rather than a negative
            // amount.
            long incomingBytes = Math.max(currentRx - lastRx, 0);
            long outgoingBytes = Math.max(currentTx - lastTx, 0);

            // Example: 500 new bytes against 800 overhead reports 0 and leaves 300 overhead for
            // later.
            incomingBytes -= overheadRx;
            if (incomingBytes < 0) {
                overheadRx = -incomingBytes;
                incomingBytes = 0;
            } else {
                overheadRx = 0;
            }

            outgoingBytes -= overheadTx;
            if (outgoingBytes < 0) {
                overheadTx = -outgoingBytes;
                outgoingBytes = 0;
            } else {
                overheadTx = 0;
            }

            Map<String, Object> eventData = new HashMap<>(2);
            eventData.put("rx", incomingBytes);
            eventData.put("tx", outgoingBytes);

            Event networkThroughputEvent = new Event(Event.NETWORK_THROUGHPUT_TYPE, eventData);
            getQueue().add(networkThroughputEvent);
        }

        // Updated even when nothing changed, so each event covers only the interval since the
        // previous call.
        lastRx = currentRx;
        lastTx = currentTx;
    }

    public NetworkThroughputSensor(EventQueue eventQueue) {
        super(eventQueue);
        uid = android.os.Process.myUid();
        // Baseline taken at construction, so the first event counts only traffic after it.
        lastRx = TrafficStats.getUidRxBytes(uid);
        lastTx = TrafficStats.getUidTxBytes(uid);
    }
}
