package com.lanviza.modules.capture.restore;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class TextColorRestorer implements StateRestorer {

    private ColorStateList textColors;
    private TextView textView;

    public TextColorRestorer(TextView textView) {
        this.textView = textView;
        // Colors are captured at construction, so restore() brings back the state from before any
        // later change.
        this.textColors = textView.getTextColors();
    }

    @Override
    public void restore() {
        this.textView.setTextColor(this.textColors);
    }
}
