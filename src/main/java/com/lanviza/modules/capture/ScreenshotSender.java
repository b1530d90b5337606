/*
 * Uploads one screenshot to the collector, either as an image or, when an Encryptor is present and
 * enabled, as encrypted binary. send encrypts the bytes, keeps the ciphertext and records the
 * encryption time. resend bumps a retry counter kept in the params map and uploads again, reusing
 * the stored ciphertext rather than encrypting a second time, so it relies on an earlier send
 * having stored it. lastSentTime marks construction or the latest send.
 */
package com.lanviza.modules.capture;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.library.http.HttpCallback;

import java.security.GeneralSecurityException;
import java.util.Map;

public class ScreenshotSender {
    private final byte[] screenshot;
    private final Encryptor crypto;
    private final CollectorConfig uploader;
    /**
     * The same map object the caller passed in, so the retry entry written by resend is visible to
     * the caller too.
     */
    private final Map<String, String> params;
    private final PipelineStatsEvent stats;
    private final HttpCallback callback;
    private byte[] lastEncrypted;
    private long lastSentTime = System.currentTimeMillis();

    public ScreenshotSender(CollectorConfig uploader, Map<String, String> params, byte[] screenshot, Encryptor crypto, PipelineStatsEvent stats, HttpCallback callback) {
        this.params = params;
        this.screenshot = screenshot;
        this.callback = callback;
        this.uploader = uploader;
        this.crypto = crypto;
        this.stats = stats;
    }

    private void setLastEncrypted(byte[] lastEncrypted) {
        this.lastEncrypted = lastEncrypted;
    }

    /**
     * Reads the count that resend writes; a missing entry means 0 and a non-numeric value throws
     * NumberFormatException.
     */
    public int getRetryCount() {
        if (!params.containsKey("retry")) {
            return 0;
        } else {
            return Integer.parseInt(params.get("retry"));
        }
    }

    public void resend() throws GeneralSecurityException {
        Log.d(AppConstants.TAG, "Resending previous screenshot");

        // The first resend stores "1"; later ones parse and increment, so "2" becomes "3".
        if (!params.containsKey("retry")) {
            params.put("retry", "1");
        } else {
            int retry = Integer.parseInt(params.get("retry"));
            retry++;
            params.put("retry", "" + retry);
        }

        if (crypto == null || !crypto.getSettings().isEnabled()) {
            uploader.uploadImage(params, screenshot, callback);

        } else {
            uploader.uploadBinary(params, getLastEncrypted(), callback);
        }

    }

    public void send() throws GeneralSecurityException {
        if (crypto == null || !crypto.getSettings().isEnabled()) {
            uploader.uploadImage(params, screenshot, callback);

        } else {
            Log.v(AppConstants.TAG, "Sending out encrypted screenshot of " + screenshot.length + " bytes");
            byte[] encrypted = crypto.encrypt(screenshot);
            Log.v(AppConstants.TAG, "Encrypted array is " + encrypted.length + " bytes");

            setLastEncrypted(encrypted);

            stats.recordEncryptTime();

            uploader.uploadBinary(params, encrypted, callback);

        }
        // Only send updates this; resend keeps the time of the original send.
        this.lastSentTime = System.currentTimeMillis();
    }

    public long getLastSentTime() {
        return lastSentTime;
    }

    private byte[] getLastEncrypted() {
        return lastEncrypted;
    }

}
