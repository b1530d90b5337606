package com.lanviza.engine.feedback;

import android.view.View;

/**
 * Callbacks from the feedback views. onSendClicked is called only after the send button has been
 * disabled.
 */
public interface FeedbackListener {
    void onStart();

    void onShow();
    void onSendClicked(View button);

    void onHide();
    void onCloseClicked(View button);

    void onFinish();
    void onUndoClicked(View button);

    void onReset();
}
