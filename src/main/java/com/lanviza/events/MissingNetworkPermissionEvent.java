/*
 * A meta event whose data holds only the missing-network-permission subtype.
 */
package com.lanviza.events;

public class MissingNetworkPermissionEvent extends MetaEvent {
    public MissingNetworkPermissionEvent() {
        super(META_TYPE_MISSION_PERMISSION_ACCESS_NETWORK_STATE);
    }
}
