/*
 * Polls the current Wi-Fi connection on each collect call and adds a WIFI event only when the RSSI
 * or SSID differs from the last reported pair; errors during a poll are swallowed and leave the
 * last values unchanged.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class WifiSensor extends ScheduledSensor {

    private static final String KEY_RSSI = "rssi";
    private static final String KEY_SSID = "ssid";

    /**
     * Integer.MAX_VALUE serves as a never-seen value, so the first poll always reports.
     */
    private int lastRssi = Integer.MAX_VALUE;
    private String lastSsid = null;
    private WifiManager wifiManager;

    public WifiSensor(EventQueue eventQueue, WifiManager wifiManager) {
        super(eventQueue);
        this.wifiManager = wifiManager;
    }

    @Override
    public void collect() {

        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int rssi = wifiInfo.getRssi();
            String ssid = wifiInfo.getSSID();

            // Mapping null to "" keeps equals callable; with lastSsid still null, the first poll
            // reports.
            if (ssid == null) {
                ssid = "";
            }

            if (rssi != lastRssi || !ssid.equals(lastSsid)) {

                Map<String, Object> details = new HashMap<String, Object>(2);
                details.put(KEY_RSSI, rssi);
                details.put(KEY_SSID, ssid);

                Event event = new Event(Event.WIFI_TYPE, details);
                getQueue().add(event);

                // Updated only after the event is queued, so a poll that throws earlier reports
                // again next time.
                lastRssi = rssi;
                lastSsid = ssid;
            }

        } catch (Throwable e) {
        }
    }

}
