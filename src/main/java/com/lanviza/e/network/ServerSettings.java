package com.lanviza.e.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class ServerSettings {
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;
    private static long lastMobileCheckTime = 0;
    private static long lastWifiCheckTime = 0;
    /**
     * Each network type is queried at most once per interval. Calls within the interval return the
     * cached result.
     */
    private static final long checkIntervalMs = 1000; // 1 sec only

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    /**
     * Init with required system services
     */
    public static void init(ConnectivityManager cMan, WifiManager wMan) {
        connectivityManager = cMan;
        wifiManager = wMan;
    }

    /**
     * Check if app is on mobile network
     */
    public static boolean isMobileConnected() {
        try {
            long now = System.currentTimeMillis();
            // The first call always queries, because the last check time starts at zero.
            if (now - lastMobileCheckTime >= checkIntervalMs) {
                lastMobileCheckTime = now;
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                mobileConnected = info != null && info.isConnected();
            }
            return mobileConnected;
        } catch (Throwable e) {
            // swallow
        }
        // Reached only when the query throws, including before init has set the manager; reports
        // disconnected.
        return false;
    }

    /**
     * Check if app is on wifi network
     */
    public static boolean isWifiConnected() {
        try {
            long now = System.currentTimeMillis();
            if (now - lastWifiCheckTime >= checkIntervalMs) {
                lastWifiCheckTime = now;
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiConnected = info != null && info.isConnected();
            }
            return wifiConnected;
        } catch (Throwable e) {
            // swallow
        }
        return false;
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Check if app is connected either to wifi or mobile network
     */
    public static boolean isNetworkConnected() {
        // Short-circuits: the wifi check runs only when mobile reports disconnected.
        return isMobileConnected() || isWifiConnected();
    }

}
