/*
 * Base for meta events: the top-level type is always META_TYPE, and a fresh data map holds the
 * meta subtype under "type".
 */
package com.lanviza.events;

public class MetaEvent extends Event {

    public MetaEvent(int metaType) {
        super(META_TYPE);

        com.lanviza.data.json.DataMap data = new com.lanviza.data.json.DataMap();
        data.put("type", metaType);
        setData(data);
    }
}
