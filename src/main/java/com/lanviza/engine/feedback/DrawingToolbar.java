package com.lanviza.engine.feedback;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanviza.g.j.SessionInfo;
import com.lanviza.utils.views.DisplayUtils;

/**
 * Toolbar of the drawing board: a row of colour swatches over a row of Save, Clear and Close
 * buttons, so the labels read on one line on a phone-width screen.
 * The first swatch is black and active, as DrawingView starts with a black stroke.
 */
class DrawingToolbar extends LinearLayout {

    /**
     * Swatches appear in this order, and index 0 is the one marked active at the start.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.BLUE, Color.YELLOW};

    private ColorCircleButton activeSwatch;

    DrawingToolbar(final Activity activity, final SessionInfo strings, final Theme theme, final BoardCallback callback) {
        super(activity);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(theme.getAccentColor());
        final LinearLayout swatches = new LinearLayout(activity);
        final LinearLayout buttons = new LinearLayout(activity);
        addView(swatches);
        addView(buttons);

        // Each swatch takes 30dp plus 5dp on every side, so 40dp across; the five swatches make a
        // 200dp row.
        final int swatchSize = (int) DisplayUtils.dpToPx(activity, 30);
        final int margin = (int) DisplayUtils.dpToPx(activity, 5);

        final OnColorPickListener pickListener = new OnColorPickListener() {
            @Override
            public void onColorPicked(View view, int color) {
                // The old swatch loses its ring and the picked one gets it.
                activeSwatch.updateStroke();
                // activeSwatch is set in the constructor before any tap can arrive, so it is not
                // null here.
                activeSwatch = (ColorCircleButton) view;
                activeSwatch.updateStroke();
                // The board hears of the colour only after the ring has moved.
                callback.onColorChanged(color);
            }
        };

        for (int i = 0; i < COLORS.length; i++) {
            final ColorCircleButton swatch = new ColorCircleButton(activity, COLORS[i], i == 0, pickListener);
            // The first swatch must be stored here, because the pick listener calls updateStroke
            // on activeSwatch without a null check.
            if (i == 0) {
                activeSwatch = swatch;
            }
            final LayoutParams swatchParams = new LayoutParams(swatchSize, swatchSize);
            swatchParams.setMargins(margin, margin, margin, margin);
            swatches.addView(swatch, swatchParams);
        }

        addButton(buttons, activity, strings.localize("Save"), theme, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSave();
            }
        });
        addButton(buttons, activity, strings.localize("Clear"), theme, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClear();
            }
        });
        addButton(buttons, activity, strings.localize("Close"), theme, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onDismiss();
            }
        });
    }

    private void addButton(final LinearLayout row, final Activity activity, final String label, final Theme theme, final OnClickListener onClick) {
        final Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(theme.getTextColor());
        button.setBackgroundColor(theme.getButtonColor());
        button.setOnClickListener(onClick);
        // Zero width with weight 1 splits the row into three equal buttons, each a third of the
        // width less 10dp of margins.
        final LayoutParams buttonParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        final int margin = (int) DisplayUtils.dpToPx(activity, 5);
        buttonParams.setMargins(margin, margin, margin, margin);
        row.addView(button, buttonParams);
    }
}
