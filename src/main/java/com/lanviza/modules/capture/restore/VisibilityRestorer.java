package com.lanviza.modules.capture.restore;

import android.view.View;

public class VisibilityRestorer implements StateRestorer {
    private View view;
    private int visibility;

    public VisibilityRestorer(View view) {
        this.view = view;
        // Snapshot taken at construction; restore() reapplies this saved value, not the view's
        // current one.
        this.visibility = view.getVisibility();
    }

    @Override
    public void restore() {
        this.view.setVisibility(this.visibility);
    }
}
