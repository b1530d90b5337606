/*
 * Base event model: each event gets an id that increases across the whole process, a top-level
 * type, an optional timestamp and an optional data map, and toJSONObject turns it into JSON.
 * Subclasses pass their type to the constructor, then read the map with getData, add keys and
 * store it back with setData. Meta events share the META_TYPE top-level type and keep their own
 * subtype in the data map under "type", which toString reads to pick a name. Two static maps turn
 * type numbers into readable names, and only toString uses them.
 */
package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

import com.lanviza.data.json.DataMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    /**
     * Top-level event types, written as "type" in the JSON; no constant uses 4 or 27, and 24 has a
     * constant but no entry in EVENT_TYPE_NAMES.
     */
    public static final int NOP_TYPE = 0;
    public static final int LOG_TYPE = 1;
    public static final int MEMORYINFO_TYPE = 2;
    public static final int INPUT_TYPE = 3;
    public static final int CRASH_REPORT_TYPE = 5;
    public static final int GPS_TYPE = 6;
    public static final int BATTERY_TYPE = 7;
    public static final int PHONE_SIGNAL_TYPE = 8;
    public static final int START_ACTIVITY_TYPE = 9;
    public static final int FOREGROUND_PROCESS_TYPE = 10;
    public static final int GL_TYPE = 11;
    public static final int PHONE_CALL_TYPE = 12;
    public static final int NETWORK_THROUGHPUT_TYPE = 13;
    public static final int CPU_INFO_TYPE = 14;
    public static final int NETWORK_AVAILABILITY_TYPE = 15;
    public static final int META_TYPE = 16;
    public static final int TELEPHONY_OPERATOR_TYPE = 17;
    public static final int FOREGROUND_ACTIVITY_TYPE = 18;
    public static final int WIFI_TYPE = 19;
    public static final int RESPONSIVENESS_TYPE = 20;
    public static final int DISK_INFO_TYPE = 21;
    public static final int TRACKER_TYPE = 22;
    public static final int VIEWTREE_TYPE = 23;
    public static final int UNUSED_TYPE_24 = 24;
    public static final int CHECKPOINT_TYPE = 25;
    public static final int USER_INTERACTION_TYPE = 26;
    public static final int TEXT_ON_SCREEN_TYPE = 28;
    public static final int ENCRYPTED_LOG_TYPE = 29;
    /**
     * Meta subtypes number from 1 again and so overlap the top-level values; they are read from
     * the "type" key of a META_TYPE event's data, not from the event's own type.
     */
    public static final int META_TYPE_OFFLINE_MODE = 1;
    public static final int META_TYPE_SESSION_CAPPED = 2;
    public static final int META_TYPE_LOG_FILE_MISSING = 3;
    public static final int META_TYPE_APP_IN_BACKGROUND = 4;
    public static final int META_TYPE_APP_IN_FOREGROUND = 5;
    public static final int META_TYPE_APP_NOT_RESPONDING = 7;
    public static final int META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE = 9;
    public static final int META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE = 10;
    public static final int META_TYPE_SCREENSHOT_TASK_ABORTED = 11;
    public static final int META_TYPE_WIFI_CONNECTION = 12;
    public static final int META_TYPE_MOBILE_CONNECTION = 13;
    public static final int META_TYPE_NO_CONNECTION = 14;
    public static final int META_TYPE_UPDATED_FROM_OLDER_BUILD = 15;
    public static final int META_TYPE_AUTO_UPGRADE_IGNORED = 16;
    public static final int META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND = 17;
    public static final int META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND = 18;
    public static final int META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY = 19;
    public static final int META_TYPE_SESSION_ATTRIBUTE = 20;
    public static final int META_TYPE_SESSION_FILE_ATTACHMENT = 23;
    public static final int META_TYPE_CAUGHT_EXCEPTION = 24;
    public static final int META_TYPE_DEVICE_SCREENSHOT_TAKEN = 25;
    public static final int META_TYPE_SENT_JSON_PAYLOAD = 26;
    public static final int META_TYPE_METHOD_USE = 27;
    public static final int META_TYPE_AES_KEY = 28;
    public static final int META_TYPE_BAD_ENCRYPTION_KEY = 29;
    public static final int META_TYPE_FEEDBACK_ACTIVITY_NOT_IN_MANIFEST = 30;
    public static final int META_TYPE_AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST = 31;
    public static final int META_TYPE_MISSION_PERMISSION_ACCESS_NETWORK_STATE = 32;
    public static final int META_TYPE_AUTO_UPGRADE_DISABLED = 33;
    public static final int META_TYPE_SESSION_RECORDING_PAUSED = 34;
    public static final int META_TYPE_SESSION_RECORDING_RESUMED = 35;
    public static final int META_TYPE_DIAGNOSTICS = 36;
    public static final int META_TYPE_DEVICE_CONFIGURATION = 37;
    public static final int META_TYPE_SCREEN_CAPTURE_BENCHMARK = 38;
    public static final int META_TYPE_INTERNAL_USE_DEBUG = 39;
    public static final int META_TYPE_NETWORK_FAILURE = 40;
    public static final int META_TYPE_ACCELEROMETER_BROKEN = 41;
    public static final int META_TYPE_SHAKES_REJECTED_TOO_MANY_TIMES = 42;
    public static final int META_TYPE_QUEUE_IS_FULL = 43;
    /**
     * Default timestamp until setEventTime is called, so an event that is never stamped serializes
     * with "ts" set to -1.0.
     */
    public static final double NO_VALUE = -1.0;
    /**
     * Double-brace initialization builds an anonymous HashMap subclass filled once when the class
     * loads; a type without an entry, such as 24, makes toString print "null" as its name.
     */
    private static final Map<Integer, String> EVENT_TYPE_NAMES = new HashMap<Integer, String>() {{
        put(NOP_TYPE, "EVENT_TYPE_NOP");
        put(LOG_TYPE, "EVENT_TYPE_LOG");
        put(MEMORYINFO_TYPE, "EVENT_TYPE_MEMORYINFO");
        put(INPUT_TYPE, "EVENT_TYPE_INPUT");
        put(CRASH_REPORT_TYPE, "EVENT_TYPE_CRASH_REPORT");
        put(GPS_TYPE, "EVENT_TYPE_GPS");
        put(BATTERY_TYPE, "EVENT_TYPE_BATTERY");
        put(PHONE_SIGNAL_TYPE, "EVENT_TYPE_PHONE_SIGNAL");
        put(START_ACTIVITY_TYPE, "EVENT_TYPE_START_ACTIVITY");
        put(FOREGROUND_PROCESS_TYPE, "EVENT_TYPE_FOREGROUND_PROCESS");
        put(GL_TYPE, "EVENT_TYPE_GL");
        put(PHONE_CALL_TYPE, "EVENT_TYPE_PHONE_CALL");
        put(NETWORK_THROUGHPUT_TYPE, "EVENT_TYPE_NETWORK_THROUGHPUT");
        put(CPU_INFO_TYPE, "EVENT_TYPE_CPU_INFO");
        put(NETWORK_AVAILABILITY_TYPE, "EVENT_TYPE_NETWORK_AVAILABILITY");
        put(META_TYPE, "EVENT_TYPE_META");
        put(TELEPHONY_OPERATOR_TYPE, "EVENT_TYPE_TELEPHONY_OPERATOR");
        put(FOREGROUND_ACTIVITY_TYPE, "EVENT_TYPE_FOREGROUND_ACTIVITY");
        put(WIFI_TYPE, "EVENT_TYPE_WIFI");
        put(RESPONSIVENESS_TYPE, "EVENT_TYPE_RESPONSIVENESS");
        put(DISK_INFO_TYPE, "EVENT_TYPE_DISK_INFO");
        put(TRACKER_TYPE, "EVENT_TYPE_TRACKER");
        put(VIEWTREE_TYPE, "EVENT_TYPE_VIEWTREE");
        put(CHECKPOINT_TYPE, "EVENT_TYPE_CHECKPOINT");
        put(USER_INTERACTION_TYPE, "EVENT_TYPE_USER_INTERACTION");
        put(TEXT_ON_SCREEN_TYPE, "EVENT_TYPE_TEXT_ON_SCREEN");
        put(ENCRYPTED_LOG_TYPE, "EVENT_TYPE_ENCRYPTED_LOG");
    }};
    /**
     * Names for the meta subtypes, looked up by the value stored under "type" in a meta event's
     * data rather than by the event's own type.
     */
    private static final Map<Integer, String> META_TYPE_NAMES = new HashMap<Integer, String>() {{
        put(META_TYPE_OFFLINE_MODE, "META_TYPE_OFFLINE_MODE");
        put(META_TYPE_SESSION_CAPPED, "META_TYPE_SESSION_CAPPED");
        put(META_TYPE_LOG_FILE_MISSING, "META_TYPE_LOG_FILE_MISSING");
        put(META_TYPE_APP_IN_BACKGROUND, "META_TYPE_APP_IN_BACKGROUND");
        put(META_TYPE_APP_IN_FOREGROUND, "META_TYPE_APP_IN_FOREGROUND");
        put(META_TYPE_APP_NOT_RESPONDING, "META_TYPE_APP_NOT_RESPONDING");
        put(META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE, "META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE");
        put(META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE, "META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE");
        put(META_TYPE_SCREENSHOT_TASK_ABORTED, "META_TYPE_SCREENSHOT_TASK_ABORTED");
        put(META_TYPE_WIFI_CONNECTION, "META_TYPE_WIFI_CONNECTION");
        put(META_TYPE_MOBILE_CONNECTION, "META_TYPE_MOBILE_CONNECTION");
        put(META_TYPE_NO_CONNECTION, "META_TYPE_NO_CONNECTION");
        put(META_TYPE_UPDATED_FROM_OLDER_BUILD, "META_TYPE_UPDATED_FROM_OLDER_BUILD");
        put(META_TYPE_AUTO_UPGRADE_IGNORED, "META_TYPE_AUTO_UPGRADE_IGNORED");
        put(META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND, "META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND");
        put(META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND, "META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND");
        put(META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY, "META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY");
        put(META_TYPE_SESSION_ATTRIBUTE, "META_TYPE_SESSION_ATTRIBUTE");
        put(META_TYPE_SESSION_FILE_ATTACHMENT, "META_TYPE_SESSION_FILE_ATTACHMENT");
        put(META_TYPE_CAUGHT_EXCEPTION, "META_TYPE_CAUGHT_EXCEPTION");
        put(META_TYPE_DEVICE_SCREENSHOT_TAKEN, "META_TYPE_DEVICE_SCREENSHOT_TAKEN");
        put(META_TYPE_SENT_JSON_PAYLOAD, "META_TYPE_SENT_JSON_PAYLOAD");
        put(META_TYPE_METHOD_USE, "META_TYPE_METHOD_USE");
        put(META_TYPE_AES_KEY, "META_TYPE_AES_KEY");
        put(META_TYPE_BAD_ENCRYPTION_KEY, "META_TYPE_BAD_ENCRYPTION_KEY");
        put(META_TYPE_FEEDBACK_ACTIVITY_NOT_IN_MANIFEST, "META_TYPE_FEEDBACK_ACTIVITY_NOT_IN_MANIFEST");
        put(META_TYPE_AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST, "META_TYPE_AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST");
        put(META_TYPE_MISSION_PERMISSION_ACCESS_NETWORK_STATE, "META_TYPE_MISSION_PERMISSION_ACCESS_NETWORK_STATE");
        put(META_TYPE_AUTO_UPGRADE_DISABLED, "META_TYPE_AUTO_UPGRADE_DISABLED");
        put(META_TYPE_SESSION_RECORDING_PAUSED, "META_TYPE_SESSION_RECORDING_PAUSED");
        put(META_TYPE_SESSION_RECORDING_RESUMED, "META_TYPE_SESSION_RECORDING_RESUMED");
        put(META_TYPE_DIAGNOSTICS, "META_TYPE_DIAGNOSTICS");
        put(META_TYPE_DEVICE_CONFIGURATION, "META_TYPE_DEVICE_CONFIGURATION");
        put(META_TYPE_SCREEN_CAPTURE_BENCHMARK, "META_TYPE_SCREEN_CAPTURE_BENCHMARK");
        put(META_TYPE_INTERNAL_USE_DEBUG, "META_TYPE_INTERNAL_USE_DEBUG");
        put(META_TYPE_NETWORK_FAILURE, "META_TYPE_NETWORK_FAILURE");
        put(META_TYPE_ACCELEROMETER_BROKEN, "META_TYPE_ACCELEROMETER_BROKEN");
        put(META_TYPE_SHAKES_REJECTED_TOO_MANY_TIMES, "META_TYPE_SHAKES_REJECTED_TOO_MANY_TIMES");
        put(META_TYPE_QUEUE_IS_FULL, "META_TYPE_QUEUE_IS_FULL");
    }};
    /**
     * Shared counter behind nextId(); it starts at 1 and is never reset, so ids stay unique within
     * one process run until the int wraps.
     */
    private static int nextId = 1;
    /**
     * Payload; it stays null for a plain Event(int) until setData fills it, and while it is null
     * toJSONObject leaves out the "data" key.
     */
    private DataMap data;
    private int type;

    private double eventTime = NO_VALUE;
    private int id;

    /**
     * Each construction uses up one id; the constructors that take data chain here first, so they
     * draw their id the same way.
     */
    public Event(int eventType) {
        this.id = nextId(); // Start events with index 1
        this.type = eventType;
        this.data = null;
    }

    /**
     * Synchronized on the class so that the read and the increment happen together and two threads
     * never get the same id. It returns the current value and then advances, so the first call
     * yields 1 and the next yields 2.
     */
    private static synchronized int nextId() {
        return nextId++;
    }

    /**
     * Builds the wire form with the keys id, type and ts, plus data only when data is set, and
     * returns the DataMap itself as the JSONObject. For example, a QueueFullEvent(12.5) created
     * first gives {"id":1,"type":16,"ts":12.5,"data":{"type":43}}.
     */
    public JSONObject toJSONObject() {
        DataMap obj = new DataMap();
        obj.put("id", this.id);
        obj.put("type", type);
        obj.put("ts", eventTime);
        if (null != data) {
            obj.put("data", data);
        }
        return obj;
    }

    @Override
    public String toString() {
        // Ordinary events print their mapped type name, and a type missing from EVENT_TYPE_NAMES
        // prints as "null".
        if (this.type != Event.META_TYPE) {
            return "Event #" + this.id + "\ttimestamp: " + eventTime + " type: " + EVENT_TYPE_NAMES.get(this.type) + " data: " + (this.data != null ? this.data.toString() : "null");
        }

        // Meta events print the subtype name read from the "type" key of their data; if that key
        // is missing or not an int, getInt throws JSONException and the shorter form without type
        // and data is returned.
        try {
            return "Meta Event #" + this.id + "\ttimestamp: " + eventTime + " type: " + META_TYPE_NAMES.get(this.data.getInt("type")) + " data: " + (this.data != null ? this.data.toString() : "null");
        } catch (JSONException e) {
            return "Meta Event #" + this.id + "\ttimestamp: " + eventTime;
        }
    }

    /**
     * Replaces the payload; passing null makes toJSONObject drop the "data" key.
     */
    protected void setData(DataMap data) {
        this.data = data;
    }

    /**
     * Chains to Event(int) for the id and type, then builds the payload from a raw, untyped Map
     * through DataMap's map constructor.
     */
    public Event(int eventType, Map data) {
        this(eventType);
        this.data = new DataMap(data);
    }

    /**
     * Keeps the caller's DataMap object itself, so changes the caller makes to it afterwards show
     * up in toJSONObject.
     */
    public Event(int eventType, DataMap data) {
        this(eventType);
        this.data = data;
    }

    /**
     * Returns the live map, not a copy; subclasses add keys to it and then pass the same object to
     * setData.
     */
    public DataMap getData() {
        return this.data;
    }

    public double getEventTime() {
        return eventTime;
    }

    public int getType() {
        return type;
    }

    /**
     * Overrides the NO_VALUE default, and the value is written out unchanged as "ts".
     */
    public void setEventTime(double value) {
        eventTime = value;
    }
}
