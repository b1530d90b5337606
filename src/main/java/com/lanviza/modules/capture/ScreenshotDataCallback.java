package com.lanviza.modules.capture;

import com.lanviza.utils.views.ScreenshotData;

/**
 * Callback interface for receiving a captured {@link ScreenshotData}.
 */
public interface ScreenshotDataCallback {

    /**
     * Receivers should handle a null screenshotData, as captureAndUpload does.
     */
    void onCaptured(ScreenshotData screenshotData);
}
