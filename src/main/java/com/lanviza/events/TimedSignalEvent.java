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
        super(17);

        this.setEventTime(timeInSeconds);
    }
}
