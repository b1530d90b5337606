/*
 * Callbacks a log reader uses to deliver parsed entries and to report that it stopped.
 */
package com.lanviza.logcat;

public interface LogReaderListener {
    void onReaderStopped();

    void onLogEntry(long timestamp, String level, String tag, String text);
}
