/*
 * An auto-upgrade-ignored meta event that adds an integer "reason" to a copy of the base data map
 * and then stores that copy as its data.
 */
package com.lanviza.events;

import com.lanviza.data.json.DataMap;

public class MetaReasonEvent extends MetaEvent {
    public MetaReasonEvent(int reason) {
        super(META_TYPE_AUTO_UPGRADE_IGNORED);
        DataMap data = DataMap.copyOf(getData());
        data.put("reason", reason);
        setData(data);
    }
}
