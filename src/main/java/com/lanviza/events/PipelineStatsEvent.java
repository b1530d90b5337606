package com.lanviza.events;

import com.lanviza.data.json.DataMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Captures the time spent between pipeline stages, based on the capture mode.
 *
 * @see MetaEvent
 * @see com.lanviza.events.PipelineStatsEvent.CaptureMode
 */
public class PipelineStatsEvent extends MetaEvent {

    /**
     * Each constant carries an explicit wire code, so reordering or inserting constants does not
     * change the value written by setMethod.
     */
    public enum CaptureMode {
        LEGACY(0),
        PIXEL_COPY(1),
        LEGACY_UNITY(2),
        EXTERNAL(3);

        private int code;
        CaptureMode(int code) {
            this.code = code;
        }

        /**
         * Filled once in the static block below; codes must stay unique or a later constant
         * silently replaces an earlier one here.
         */
        private static Map<Integer, CaptureMode> lookup = new HashMap<Integer, CaptureMode>();
        static {
            for (CaptureMode mode : values())
                lookup.put(mode.code, mode);
        }
        /**
         * Throws IllegalArgumentException for an unknown name and NullPointerException for null,
         * since it delegates to Enum.valueOf.
         */
        public static CaptureMode fromName(String value) {
            return CaptureMode.valueOf(CaptureMode.class, value);
        }
        /**
         * Returns null for a code with no matching constant rather than throwing.
         */
        public static CaptureMode fromCode(int code) {
            return lookup.get(code);
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Start of the first measured interval; each record method measures from the previous tick, so
     * the first stage recorded includes time since construction.
     */
    private long lastTickMillis = System.currentTimeMillis();

    private static final String CAPTURE_TIME = "captureTime";
    private static final String COMPRESS_TIME = "compressTime";
    private static final String RESIZE_TIME = "resizeTime";
    private static final String ROTATION_TIME = "rotationTime";
    private static final String HASH_TIME = "hashTime";
    private static final String ENCRYPT_TIME = "encryptTime";
    private static final String NETWORK_TIME = "networkTime";

    private static final String SEQ = "seq";
    private static final String METHOD = "method";

    public PipelineStatsEvent(int id) {
        // Fixed event type code passed to MetaEvent for every pipeline stats event.
        super(META_TYPE_SCREEN_CAPTURE_BENCHMARK);

        DataMap data = this.getData();
        // Stored one higher than the given id, so an id of 0 is sent as seq 1.
        data.put(SEQ, id + 1);
        this.setData(data);
    }

    public void setMethod(CaptureMode method) {
        DataMap data = this.getData();
        // Sends the numeric code, not the enum name; a null method throws here.
        data.put(METHOD, method.getCode());
        this.setData(data);
    }

    public void recordCompressTime() {
        // Elapsed since the last tick, so the value depends on which record method ran before it,
        // not on a fixed stage start.
        long diff = System.currentTimeMillis() - lastTickMillis;
        DataMap data = this.getData();
        data.put(COMPRESS_TIME, diff);
        this.setData(data);

        // Reads the clock again instead of reusing the first reading, so time spent updating the
        // data map is excluded from the next interval.
        lastTickMillis = System.currentTimeMillis();
    }

    public void recordEncryptTime() {
        long diff = System.currentTimeMillis() - lastTickMillis;
        DataMap data = this.getData();
        data.put(ENCRYPT_TIME, diff);
        this.setData(data);

        lastTickMillis = System.currentTimeMillis();
    }

    public void recordHashTime() {
        long diff = System.currentTimeMillis() - lastTickMillis;
        DataMap data = this.getData();
        data.put(HASH_TIME, diff);
        this.setData(data);

        lastTickMillis = System.currentTimeMillis();
    }

    public void recordNetworkTime() {
        long diff = System.currentTimeMillis() - lastTickMillis;
        DataMap data = this.getData();
        data.put(NETWORK_TIME, diff);
        this.setData(data);

        lastTickMillis = System.currentTimeMillis();
    }

    public void recordResizeTime() {
        long diff = System.currentTimeMillis() - lastTickMillis;
        DataMap data = this.getData();
        data.put(RESIZE_TIME, diff);
        this.setData(data);

        lastTickMillis = System.currentTimeMillis();
    }

    public void recordRotationTime() {
        long diff = System.currentTimeMillis() - lastTickMillis;
        DataMap data = this.getData();
        data.put(ROTATION_TIME, diff);
        this.setData(data);

        lastTickMillis = System.currentTimeMillis();
    }

    // records the capture time
    public void nextId() {
        long diff = System.currentTimeMillis() - lastTickMillis;
        DataMap data = this.getData();
        data.put(CAPTURE_TIME, diff);
        this.setData(data);
        lastTickMillis = System.currentTimeMillis();
    }
}
