/*
 * A network-failure meta event that records the operation and the start and end times in its data.
 * The retry count and sequence number are added only when they are given, so a missing one leaves
 * no key in the JSON.
 */
package com.lanviza.events;

import com.lanviza.data.json.DataMap;
import com.lanviza.modules.capture.SequenceInfo;

public class NetworkFailureEvent extends MetaEvent {

    private static final String OPERATION_KEY = "operation";
    private static final String NETWORK_START_TIME_KEY = "networkStartTime";
    private static final String NETWORK_END_TIME_KEY = "networkEndTime";
    private static final String RETRY_KEY = "retry";
    private static final String SEQ_KEY = "seq";

    public NetworkFailureEvent(String operation, long startTime, long endTime, Integer retry, final SequenceInfo sequenceInfo) {
        super(META_TYPE_NETWORK_FAILURE);
        final DataMap data = getData();
        data.put(OPERATION_KEY, operation);
        data.put(NETWORK_START_TIME_KEY, startTime);
        data.put(NETWORK_END_TIME_KEY, endTime);
        // A null retry leaves the key out instead of storing null.
        if (null != retry) {
            data.put(RETRY_KEY, retry);
        }
        // Only the sequence value from SequenceInfo is stored, under "seq".
        if (null != sequenceInfo) {
            data.put(SEQ_KEY, sequenceInfo.getSequence());
        }

        setData(data);
    }
}
