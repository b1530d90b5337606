/*
 * Reads binary log records directly from /dev/log/main on its own thread, decodes each read into a
 * LogObject and forwards records written by this process to the listener. A Timer-driven watchdog
 * quits and closes the stream if no read has finished two seconds after start. While muted, the
 * loop just sleeps in one-second steps. errorReported is checked and then set before each
 * onReaderStopped call, in both the watchdog and the error path.
 */
package com.lanviza.logcat;

import android.util.Log;

import com.lanviza.AppConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LogfileReader extends LogReader {

    protected static final String READER_THREAD_NAME = "lanviza-logfile-reader";
    public static final String LOG_FILE_PATH = "/dev/log/main";

    private static final int MAX_IDLE_CHECKS = 20;
    /**
     * Each read takes at most 4096 bytes, and the code treats each read as one whole record.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * The array is indexed by a record's priority byte: values 0 to 2 all map to V, and parseEntry
     * turns anything above 7 into D.
     */
    private static final String[] LEVEL_NAMES = new String[]{"V", "V", "V", "D", "I", "W", "E", "A"};

    private FileInputStream logStream;
    /**
     * The watchdog only compares this with zero; any finished read counts, even one holding
     * another process's record.
     */
    private int readCount = 0;

    private boolean errorReported = false;

    public LogfileReader(LogReaderListener listener) {
        super(listener);
        setName(READER_THREAD_NAME);
    }

    private TimerTask watchdogTask = new TimerTask() {
        @Override
        public void run() {
            // This runs once on the Timer's thread; if any read has finished by then, it does
            // nothing and reading goes on.
            if (readCount == 0) {

                Log.d(AppConstants.TAG, "Logfile watchdog woke up, and no logs were read");

                // quit reading log
                quit();

                // close file
                try { logStream.close(); } catch (Throwable ignored) {}

                // inform listener
                if (!errorReported) {
                    errorReported = true;
                    listener.onReaderStopped();
                }
            }
        }
    };

    @Override
    public void run() {

        Timer watchdog = null;
        try {

            // open log file
            byte[] entryBytes = new byte[BUFFER_SIZE];
            logStream = new FileInputStream(LOG_FILE_PATH);

            // fire a watchdog that will stop logfile reading after 2 seconds if we have nothing read until that point
            watchdog = new Timer("lanviza-log-watchdog");
            watchdog.schedule(watchdogTask, 2000);

            while (!quitRequested) {

                // stop reading the log while muted
                if (muted) {
                    Thread.sleep(1000);
                    continue;
                }

                // read single log entry
                int entrySize = logStream.read(entryBytes);
                if (entrySize < 0) {
                    Log.e(AppConstants.TAG, "Can't read from Android log file ");
                    break;
                }

                // count this as read
                readCount++;

                // parse the entry,
                LogObject logObject = parseEntry(entryBytes, entrySize, pid);
                if (logObject != null) {
                    listener.onLogEntry(logObject.timestamp, logObject.level, logObject.tag, logObject.text);
                }
            }

            // exiting normal run loop, release log stream & exit
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e) {
                    Log.e(AppConstants.TAG, "IOException", e);
                }

            }

            // Cancelling both the task and the Timer ends the Timer's thread, so the watchdog
            // cannot fire after a normal exit.
            watchdogTask.cancel();
            watchdog.cancel();
            watchdog = null;

        } catch (Throwable throwable) {

            // error reading the log, close log stream and exit
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e) {
                    Log.e(AppConstants.TAG, "IOException", e);
                }
            }

            if (watchdog != null) {
                watchdogTask.cancel();
                watchdog.cancel();
                watchdog = null;
            }

            // inform listener that reading stopped
            if (!errorReported) {
                errorReported = true;
                listener.onReaderStopped();
            }
        }
    }

    private int indexOfNul(byte[] data, int off, int max) {
        for (int i = off; i < max; ++i) {
            if (data[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    LogObject parseEntry(byte[] data, int size, int pid) {
        LogObject obj = new LogObject();

        // PID
        int savedPid = data[4] & 0xFF | (data[5] & 0xFF) << 8 | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24;
        if (savedPid != pid) return null;
        obj.pid = String.valueOf(savedPid);

        // timestamp
        int sec = data[12] & 0xFF | (data[13] & 0xFF) << 8 | (data[14] & 0xFF) << 16 | (data[15] & 0xFF) << 24;
        int nsec = data[16] & 0xFF | (data[17] & 0xFF) << 8 | (data[18] & 0xFF) << 16 | (data[19] & 0xFF) << 24;
        // Seconds and nanoseconds are combined into epoch milliseconds; for example, sec 10 and
        // nsec 2,500,000 give 10,002.
        obj.timestamp = sec * 1000L + nsec / 1000000L;

        // tag and message
        int headerSize = data[0] & 0xFF | (data[1] & 0xFF) << 8;

        int level = data[20];
        int endIndex = 20 + headerSize;
        // The tag starts at offset 21, just after the priority byte, and ends at the first NUL;
        // the message runs from the next byte to the following NUL.
        int tagIndex = indexOfNul(data, 21, endIndex);
        int msgIndex = indexOfNul(data, tagIndex + 1, endIndex);

        // If there is no second NUL in range, the message is taken to end at the last byte read.
        if (msgIndex == -1) {
            msgIndex = size - 1;
        }

        // A newline just before the end is left out of the text.
        if (msgIndex > 0 && data[msgIndex - 1] == '\n') {
            msgIndex--;
        }

        obj.tag = new String(data, 21, tagIndex - 21);
        obj.text = new String(data, tagIndex + 1, msgIndex - (tagIndex + 1));
        obj.level = (level <= 7 ? LEVEL_NAMES[level] : "D");

        return obj;
    }


}
