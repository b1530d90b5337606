package com.lanviza.events;

/**
 * Marker event carrying an explicit event time.
 *
 * @see MetaEvent
 */
public class TimedMarkerEvent extends MetaEvent {
    /**
     * The time is given in seconds as a double, e.g. 1.5 for one and a half seconds.
     */
    public TimedMarkerEvent(double timeInSeconds) {
        super(META_TYPE_SESSION_CAPPED);

        this.setEventTime(timeInSeconds);
    }
}
