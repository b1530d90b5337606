package com.lanviza.modules.capture.restore;

import android.view.View;

public class DrawDisabler implements StateRestorer {

    private View view;

    public DrawDisabler(View view) {
        this.view = view;
    }

    @Override
    public void restore() {
        // Nothing is captured; restore() always sets willNotDraw to true.
        this.view.setWillNotDraw(true);
    }

}
