/*
 * Builds diagnostics meta events that carry a log level and a text, and echoes each one to Logger
 * at the matching Android priority when it is built. LogLevel names the six levels by letter.
 * LogSink is a callback that takes a level and a text, and LOGCAT_SINK is a ready implementation
 * that prints to logcat under AppConstants.TAG.
 */
package com.lanviza.events;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.data.json.DataMap;
import com.lanviza.util.platform.Logger;

@Logger.Marker
public class LogEvent extends MetaEvent {

    public enum LogLevel {

        D, V, I, W, E, A;

        /**
         * Matches the exact constant name, so "W" works but "w" or "WARN" throws
         * IllegalArgumentException, and null throws NullPointerException.
         */
        public static LogLevel fromName(String name) {
            return Enum.valueOf(LogLevel.class, name);
        }
    }

    public interface LogSink {

        void log(LogLevel level, String text);
    }

    private static final String LEVEL_KEY = "level";
    private static final String TEXT_KEY = "text";

    public static final LogSink LOGCAT_SINK = new LogSink() {

        @Override
        public void log(final LogLevel level, final String text) {
            // Each letter maps to its android.util.Log priority, A to ASSERT through W to WARN.
            switch (level) {
                case A:
                    Log.println(Log.ASSERT, AppConstants.TAG, text);
                    break;
                case D:
                    Log.println(Log.DEBUG, AppConstants.TAG, text);
                    break;
                case E:
                    Log.println(Log.ERROR, AppConstants.TAG, text);
                    break;
                case I:
                    Log.println(Log.INFO, AppConstants.TAG, text);
                    break;
                case V:
                    Log.println(Log.VERBOSE, AppConstants.TAG, text);
                    break;
                case W:
                    Log.println(Log.WARN, AppConstants.TAG, text);
                    break;
            }
        }
    };

    /**
     * Stores the level as its one-letter name, so W with the text "x" yields the data
     * {"type":36,"level":"W","text":"x"}, and also passes the text to Logger.log at the matching
     * priority with null as the third argument.
     */
    public LogEvent(final LogLevel level, final String text) {
        super(META_TYPE_DIAGNOSTICS);
        final DataMap data = getData();
        data.put(LEVEL_KEY, level.toString());
        data.put(TEXT_KEY, text);
        switch (level) {
            case A:
                Logger.log(Log.ASSERT, text, null);
                break;
            case D:
                Logger.log(Log.DEBUG, text, null);
                break;
            case E:
                Logger.log(Log.ERROR, text, null);
                break;
            case I:
                Logger.log(Log.INFO, text, null);
                break;
            case V:
                Logger.log(Log.VERBOSE, text, null);
                break;
            case W:
                Logger.log(Log.WARN, text, null);
                break;
        }
        setData(data);
    }
}
