/*
 * Callbacks for feedback screen events: screenshot, drawing board, send, close, undo and reset
 * actions.
 */
package com.lanviza.engine.feedback;

import android.view.View;

public interface FeedbackListener {
    void onScreenshotClicked();

    void onDrawingSaved();
    void onSendClicked(View button);

    void onScreenshotRemoved();
    void onCloseClicked(View button);

    void onDrawingBoardClosed();
    void onUndoClicked(View button);

    void onReset();
}
