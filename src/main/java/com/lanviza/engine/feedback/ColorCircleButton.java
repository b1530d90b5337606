/*
 * Draws a button as a rounded color swatch whose border is either a green ring or absent, and
 * reports the button's color to an OnColorPickListener when it is pressed while its selected flag
 * is set. The constructor builds one GradientDrawable as the background, and later stroke changes
 * edit that same drawable in place.
 */
package com.lanviza.engine.feedback;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

public class ColorCircleButton extends Button {

    private static final int SMALL_STROKE = 4;
    private static final int LARGE_STROKE = 8;

    private final OnColorPickListener listener;
    private final int color;
    private GradientDrawable circleDrawable = null;
    private boolean selected;

    public ColorCircleButton(Context context, int color, boolean active, OnColorPickListener listener) {
        super(context);
        this.listener = listener;
        this.selected = active;
        this.color = color;

        circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.RECTANGLE);
        // A corner radius of 500 on a 500 by 500 shape rounds the corners as far as the bounds
        // allow, which gives a circle when the button is laid out square.
        circleDrawable.setCornerRadius(100 * 5);
        circleDrawable.setColor(color);
        circleDrawable.setSize(100 * 5, 100 * 5);
        circleDrawable.setStroke(LARGE_STROKE, Color.GREEN);
        setBackground(circleDrawable);
        updateStroke();

    }

    /**
     * The stroke width and the selected flag change together here. Each call flips the flag, and
     * the chosen branch sets the ring width from the flag's value before the flip.
     */
    public void updateStroke(){
        if(isChosen()){
            selected = false;
            circleDrawable.setStroke(LARGE_STROKE, Color.GREEN);
        }else{
            selected = true;
            circleDrawable.setStroke(0, Color.GREEN);
        }
    }

    /**
     * Reports the pick when the view enters the pressed state, not on click. A press while the
     * flag is false only updates the superclass state.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            if(selected){
                listener.onColorPicked(this, color);
            }
        }
    }

    private boolean isChosen(){
        return selected;
    }
}
