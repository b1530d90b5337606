/*
 * Runs the logcat command in a child process on its own thread, parses each output line with a
 * regular expression and forwards entries from this process to the listener. run drops lines that
 * do not parse, come from another pid or are more than five minutes old, and it stops forwarding
 * after maxLines entries. quit sets the flag and closes the reader, which ends the loop.
 * onReaderStopped is sent only when no line was ever read.
 */
package com.lanviza.logcat;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.utils.NameUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads logcat from application process.<br>
 * Call {@link #start()} to start reading logcat.
 */
public class LogcatReader extends LogReader {

    // thread
    protected static final String LOGCAT_THREAD_NAME = "lanviza-logcat-reader";

    // data
    private Pattern logPattern = null;
    private int linesEmitted = 0;
    /**
     * Logcat lines carry no year, so the year at construction time is added in front before
     * parsing.
     */
    private final int currentYear;
    private final String pidString;
    /**
     * This is a lifetime cap on forwarded entries; once linesEmitted reaches it, lines are still
     * read but thrown away.
     */
    private final int maxLines;

    BufferedReader reader = null;

    public LogcatReader(LogReaderListener listener, int maxLines) {
        super(listener);
        setName(LOGCAT_THREAD_NAME);
        this.currentYear = Calendar.getInstance().get(Calendar.YEAR);
        this.pidString = String.valueOf(this.pid);
        this.maxLines = maxLines;
    }

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

    private void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            reader = null;
        }
    }

    @Override
    public void quit() {
        super.quit();
        // Closing the stream from the calling thread makes a pending read in run fail, and run's
        // catch block handles that.
        closeReader();
    }

    @Override
    public synchronized void run() {
        try {
            Process process = Runtime.getRuntime().exec(NameUtils.LogcatCommands.COMMAND);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while (!quitRequested) {

                // nothing to read yet, wait a bit
                if (!reader.ready()) {
                    Thread.sleep(1);
                    continue;
                }

                String line = reader.readLine();
                // A null line means end of stream, so the logcat process has finished.
                if (line == null) {
                    break;
                }

                // do not propagate log entries if muted, and don't write more lines than agreed
                if (!muted && linesEmitted < maxLines) {

                    // parse logcat line
                    LogObject parsed = parseLine(line, pidString);
                    if (parsed == null) {
                        continue;
                    }

                    // don't return logs older than 5 minutes
                    if (parsed.timestamp < System.currentTimeMillis() - 300000) {
                        continue;
                    }

                    // forward the log entry
                    listener.onLogEntry(parsed.timestamp, parsed.level, parsed.tag, parsed.text);
                    linesEmitted++;
                }

                // sleep a bit, to avoid blocking reading thread
                Thread.sleep(1);
                // This is set for every line read, even one that was muted, filtered or
                // unparsable, so a logcat that produces any output never triggers onReaderStopped.
                hadEntries = true;
            }

            if (!hadEntries) {

                // if we couldn't read any log entries, inform the listener
                listener.onReaderStopped();
            }

            // close reader
            closeReader();

        } catch (Throwable throwable) {
            closeReader();
            if (!(throwable instanceof InterruptedIOException))  {
                Log.e(AppConstants.TAG, "Throwable", throwable);
            }
            // After quit, no stop notice is sent even if nothing was read.
            if (!hadEntries && !quitRequested) listener.onReaderStopped();
        }
    }

    LogObject parseLine(String input, String pidStr) {
        LogObject line = new LogObject();

        // compile the pattern lazily, once
        if (logPattern == null) {
            // Groups: 1 is the MM-dd HH:mm:ss.SSS time, 2 the one-character level, 3 the tag, 4
            // the pid inside parentheses with optional spaces, and 5 the message after the colon
            // and one optional space.
            logPattern = Pattern.compile("^([0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) (\\w)/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");
        }

        Matcher logMatcher = logPattern.matcher(input);
        if (!logMatcher.matches()) {
            return null;
        }

        line.pid = logMatcher.group(4);
        // The pid is compared as a string, and entries from other processes are dropped before any
        // timestamp parsing.
        if (!line.pid.equals(pidStr)) {
            return null;
        }

        line.timestamp = parseTimestamp(currentYear + "-" + logMatcher.group(1));
        line.level = logMatcher.group(2).trim();
        line.tag = logMatcher.group(3).trim();
        line.text = logMatcher.group(5);

        return line;
    }

    private long parseTimestamp(String timestamp) {
        long result = 0L;
        try {
            // If parsing fails the result stays 0, an epoch time far older than five minutes, so
            // run drops that line.
            result = dateFormat.parse(timestamp).getTime();
        } catch (Exception ignored) {
        }

        return result;
    }
}
