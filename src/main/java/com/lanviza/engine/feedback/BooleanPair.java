/*
 * Holds two boolean values, fixed at construction and read as public final fields.
 */
package com.lanviza.engine.feedback;

class BooleanPair {
    public final boolean primary;
    public final boolean secondary;

    public BooleanPair(boolean first, boolean second) {
        this.primary = first;
        this.secondary = second;
    }
}
