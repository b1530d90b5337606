/*
 * Finds every ConstraintLayout under a given view and asks each one for a new layout pass, but
 * only when the settings turn this on. The class and its requestLayout method are looked up by
 * reflection once, so this code runs whether or not that library is on the classpath.
 */
package com.lanviza.modules.capture;

import android.view.View;

import java.lang.reflect.Method;
import java.util.List;

import com.lanviza.utils.views.DisplayUtils;

public class ConstraintLayoutRelayout implements LayoutRefresher {
    private Class constraintLayoutClass = null;
    private Method requestLayoutMethod = null;

    /**
     * If either lookup fails, the fields stay null and visit does nothing.
     */
    public ConstraintLayoutRelayout() {
        try {
            constraintLayoutClass = Class.forName("androidx.constraintlayout.widget.ConstraintLayout");
            requestLayoutMethod = constraintLayoutClass.getMethod("requestLayout");
        } catch (Throwable throwable) {
            // class and method could not be found
        }
    }

    @Override
    public void visit(View view, CaptureSettings config) {
        // Does nothing unless the relayout is turned on.
        if (config.isRelayoutConstraintLayouts()) {
            if (constraintLayoutClass != null && requestLayoutMethod != null) {
                List<View> views = DisplayUtils.findViewsOfType(view, constraintLayoutClass);
                for (View parentView : views) {
                    requestLayoutOf(parentView);
                }
            }
        }
    }

    /**
     * Errors from the reflective call are swallowed, so one view cannot stop the loop over the
     * rest.
     */
    private void requestLayoutOf(View v) {
        try {
            requestLayoutMethod.invoke(v);
        } catch (Throwable t) {
            // skip error
        }
    }
}
