/*
 * Declares an empty final class with no fields and no methods.
 */
package com.lanviza.modules.capture;

public final class EmptyMarkerH {
}
