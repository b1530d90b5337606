package com.lanviza.modules.capture;

import android.view.View;

/**
 * Visits each captured view, with the current capture settings, before a pixel-copy capture.
 */
public interface LayoutRefresher {

    /**
     * Each handler is called once per view, before the pixel-copy capturer is built.
     */
    void visit(View view, CaptureSettings settings);

}
