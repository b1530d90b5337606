/*
 * A meta event whose data holds only the feedback-activity-missing subtype.
 */
package com.lanviza.events;

public class FeedbackActivityMissingEvent extends MetaEvent {
    public FeedbackActivityMissingEvent() {
        super(META_TYPE_FEEDBACK_ACTIVITY_NOT_IN_MANIFEST);
    }
}
