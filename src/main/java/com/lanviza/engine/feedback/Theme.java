package com.lanviza.engine.feedback;

/**
 * Colors of the feedback screen. DefaultColorScheme and DefaultTheme each supply one half.
 */
public interface Theme {

    /**
     * Each getter gives one color of the feedback screen as an int and takes no arguments.
     */
    int getBackgroundColor();

    int getBorderColor();

    int getTextColor();

    int getButtonColor();

    int getButtonPressedColor();

    int getHintColor();

    int getTitleColor();

    int getSubtitleColor();

    int getShadowColor();

    int getDividerColor();

    int getDisabledColor();

    int getAccentColor();

    int getPanelColor();

    int getStrokeColor();

    int getPrimaryTextColor();

    int getIconColor();

    int getInverseTextColor();

    int getMutedColor();
}
