/*
 * Supplies a fixed dark palette by adding Theme getters on top of DefaultColorScheme. Each getter
 * returns an ARGB int built with Color.rgb or taken from a Color constant, so the values never
 * change at runtime.
 */
package com.lanviza.engine.feedback;

import android.graphics.Color;

public class DefaultTheme extends DefaultColorScheme implements Theme {

    @Override
    public int getBackgroundColor() {
        // Color.rgb always yields an opaque color, here a dark gray slightly lighter than the
        // button color.
        return Color.rgb(40, 40, 40);
    }

    @Override
    public int getBorderColor() {
        return Color.DKGRAY;
    }

    @Override
    public int getTextColor() {
        return Color.WHITE;
    }

    @Override
    public int getButtonColor() {
        return Color.rgb(20, 20, 20);
    }

    /**
     * Same value as getButtonColor, so a pressed button shows no color change.
     */
    @Override
    public int getButtonPressedColor() {
        return Color.rgb(20, 20, 20);
    }

    @Override
    public int getHintColor() {
        return Color.DKGRAY;
    }

    @Override
    public int getTitleColor() {
        return Color.WHITE;
    }

    @Override
    public int getSubtitleColor() {
        return Color.WHITE;
    }

    @Override
    public int getShadowColor() {
        return Color.BLACK;
    }

    @Override
    public int getDividerColor() {
        return Color.GRAY;
    }
}
