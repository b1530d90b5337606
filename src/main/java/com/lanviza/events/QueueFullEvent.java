/*
 * A queue-full meta event stamped with the caller's time instead of NO_VALUE.
 */
package com.lanviza.events;

public class QueueFullEvent extends MetaEvent {
    public QueueFullEvent(double metaTime) {
        super(META_TYPE_QUEUE_IS_FULL);
        setEventTime(metaTime);
    }
}
