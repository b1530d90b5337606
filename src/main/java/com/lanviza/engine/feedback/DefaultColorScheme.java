/*
 * Supplies fixed default colors for the Theme getters it implements: grays for dividers, strokes,
 * panels and muted or disabled items, black or white for text and icons, and a blue accent. Being
 * abstract, it needs a concrete subclass, which may override any of them.
 */
package com.lanviza.engine.feedback;

import android.graphics.Color;

public abstract class DefaultColorScheme implements Theme {

    @Override
    public int getDividerColor() {
        return Color.LTGRAY;
    }

    @Override
    public int getDisabledColor() {
        return Color.GRAY;
    }

    @Override
    public int getTextColor() {
        return Color.WHITE;
    }

    @Override
    public int getAccentColor() {
        // Packs to opaque 0xFF69A8F1: red 105 is 0x69, green 168 is 0xA8, blue 241 is 0xF1.
        return Color.rgb(105, 168, 241);
    }

    @Override
    public int getPanelColor() {
        return Color.GRAY;
    }

    @Override
    public int getStrokeColor() {
        return Color.LTGRAY;
    }

    @Override
    public int getPrimaryTextColor() {
        return Color.BLACK;
    }

    @Override
    public int getIconColor() {
        return Color.BLACK;
    }

    @Override
    public int getInverseTextColor() {
        return Color.WHITE;
    }

    @Override
    public int getMutedColor() {
        return android.graphics.Color.GRAY;
    }
}
