/*
 * Runs against one view: it re-applies the view's current bounds and then flags the view to be
 * laid out again on the next pass. Any error is logged as a warning instead of being thrown.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;

import com.lanviza.AppConstants;

public class RecyclerViewLayoutFix implements Runnable {
    private final View view;

    public RecyclerViewLayoutFix(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.forceLayout(); // marks view as isLayoutRequested
            Log.d(AppConstants.TAG, "Applied compatibility fix for RecyclerView: " + view.toString());
        } catch (Throwable t) {
            Log.w(AppConstants.TAG, "Cannot apply compatibility fix for RecyclerView", t);
        }
    }
}
