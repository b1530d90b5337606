package com.lanviza.engine.feedback;

/**
 * Actions of the drawing board toolbar
 */
public interface BoardCallback {


    void onColorChanged(int color);

    void onSave();

    void onClear();

    void onDismiss();

}
