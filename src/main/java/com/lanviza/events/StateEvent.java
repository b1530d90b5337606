package com.lanviza.events;

/**
 * Session state event.
 *
 * @see MetaEvent
 */
public class StateEvent extends MetaEvent {
    /**
     * Carries no payload beyond the event type code.
     */
    public StateEvent() {
        super(META_TYPE_UPDATED_FROM_OLDER_BUILD);
    }
}
