/*
 * Builds an event of the encrypted-log type whose data map holds level, tag and text. It is
 * stamped with the caller's time instead of the default NO_VALUE.
 */
package com.lanviza.events;

import com.lanviza.data.json.DataMap;

public class EncryptedLogEvent extends Event {
    private static final String LEVEL_KEY = "level";
    private static final String TAG_KEY = "tag";
    private static final String TEXT_KEY = "text";

    public EncryptedLogEvent(double eventTime, String level, String tag, String text) {
        super(ENCRYPTED_LOG_TYPE);

        DataMap data = new DataMap();
        data.put(LEVEL_KEY, level);
        data.put(TAG_KEY, tag);
        data.put(TEXT_KEY, text);
        setData(data);

        setEventTime(eventTime);
    }
}
