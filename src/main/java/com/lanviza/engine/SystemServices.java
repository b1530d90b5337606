/*
 * Looks up the package manager and five system services once from the given context and exposes
 * them as final public fields. Callers can then reuse the managers without repeating the lookups.
 */
package com.lanviza.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class SystemServices {
        public final PackageManager packageManager;
        public final ActivityManager activityManager;
        public final TelephonyManager telephonyManager;
        public final SensorManager sensorManager;
        public final WifiManager wifiManager;
        public final ConnectivityManager connectivityManager;

    public SystemServices(Context appContext) {
        packageManager = appContext.getPackageManager();
        // Each getSystemService result is cast to its manager type. The cast matches the
        // service-name constant passed in.
        activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
