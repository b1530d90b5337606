/*
 * A meta event whose data holds only the accelerometer-broken subtype.
 */
package com.lanviza.events;

public class AccelerometerBrokenEvent extends MetaEvent {
    public AccelerometerBrokenEvent() {
        super(META_TYPE_ACCELEROMETER_BROKEN);
    }
}
