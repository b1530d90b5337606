/*
 * Receives the view that was pressed and the color it carries.
 */
package com.lanviza.engine.feedback;

import android.view.View;

public interface OnColorPickListener {
    void onColorPicked(View view, int color);
}
