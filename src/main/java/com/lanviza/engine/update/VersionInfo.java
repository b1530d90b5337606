/*
 * Holds a nullable last-known version number and round-trips it through a one-key JSON string.
 */
package com.lanviza.engine.update;

import com.lanviza.data.json.DataMap;

import org.json.JSONException;

public class VersionInfo {
    private Long lastKnownVersion;

    public VersionInfo(Long version) {
        lastKnownVersion = version;
    }

    public Long getLastKnownVersion() {
        return lastKnownVersion;
    }

    public String toJson() {
        DataMap map = new DataMap();

        map.put("lastKnownVersion", lastKnownVersion);

        return map.toString();
    }

    /**
     * Null input, malformed JSON and a missing key all yield an instance with a null version
     * instead of an error. A present key is read with optLong, so {"lastKnownVersion":42} gives
     * 42.
     */
    public static VersionInfo parse(String json) {
        if (json == null) {
            return new VersionInfo(null);
        }

        DataMap map;
        try {
            map = new DataMap(json);
        } catch (JSONException e) {
            map = new DataMap();
        }

        if (map.has("lastKnownVersion")) {
            long version = map.optLong("lastKnownVersion");
            return new VersionInfo(version);
        }

        return new VersionInfo(null);
    }
}
