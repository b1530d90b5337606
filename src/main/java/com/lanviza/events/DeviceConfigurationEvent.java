package com.lanviza.events;

import com.lanviza.data.json.DataMap;
import com.lanviza.util.platform.ScreenUtils;

/**
 * Meta event carrying device screen configuration, currently only the status bar height.
 */
public class DeviceConfigurationEvent extends MetaEvent {

    private static final String STATUS_BAR_HEIGHT_KEY = "statusBarHeight";

    private final boolean hasStatusBarHeight;

    public DeviceConfigurationEvent() {
        super(META_TYPE_DEVICE_CONFIGURATION);
        // Set once at construction, so the flag reflects the height read then.
        hasStatusBarHeight = addData();
    }

    /**
     * Adds data to the event and returns True if status bar height data was added; False otherwise.
     *
     * @return True if status bar height was added; False otherwise.
     */
    private boolean addData() {
        boolean hasStatusBarHeight = false;
        final DataMap data = getData();
        final int statusBarHeight = ScreenUtils.getStatusBarHeight();
        // A negative height is treated as unknown and left out of the data, and the flag stays
        // false.
        if (statusBarHeight >= 0) {
            data.put(STATUS_BAR_HEIGHT_KEY, statusBarHeight);
            hasStatusBarHeight = true;
        }
        setData(data);
        return hasStatusBarHeight;
    }

    /**
     * Returns whether or not a non-negative status bar height has been added.
     *
     * @return Whether or not the status bar height is included in the data.
     */
    public boolean hasStatusBarHeight() {
        return hasStatusBarHeight;
    }
}
