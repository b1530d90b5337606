package com.lanviza.events;

/**
 * Signal event carrying an explicit event time.
 *
 * @see MetaEvent
 */
public class TimedSignalEvent extends MetaEvent {
    /**
     * Same shape as TimedMarkerEvent but with a different event type code.
     */
    public TimedSignalEvent(double timeInSeconds) {
        super(META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND);

        this.setEventTime(timeInSeconds);
    }
}
