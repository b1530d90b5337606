package com.lanviza.events;

/**
 * Flags the current session.
 *
 * @see MetaEvent
 */
public class FlagEvent extends MetaEvent {
    /**
     * Carries no payload beyond the event type code.
     */
    public FlagEvent() {
        super(42);
    }
}
