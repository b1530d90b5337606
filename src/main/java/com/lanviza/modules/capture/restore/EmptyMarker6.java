package com.lanviza.modules.capture.restore;

/**
 * Declares no members, so it holds no state and has no behaviour.
 */
public final class EmptyMarker6 {
}
