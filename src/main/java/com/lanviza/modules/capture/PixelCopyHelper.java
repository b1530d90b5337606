/*
 * Static wrapper that forwards a window pixel copy to PixelCopy.request, which fills the bitmap
 * and reports the result through the listener on the handler's thread.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.PixelCopy.OnPixelCopyFinishedListener;
import android.view.Window;

public final class PixelCopyHelper {
    public static void request(Window window, Bitmap bitmap, OnPixelCopyFinishedListener listener, Handler handler) {
        PixelCopy.request(window, bitmap, listener, handler);
    }
}
