/*
 * A meta event whose data holds only the auto-update-activity-missing subtype.
 */
package com.lanviza.events;

public class AutoUpdateActivityMissingEvent extends MetaEvent {
    public AutoUpdateActivityMissingEvent() {
        super(META_TYPE_AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST);
    }
}
