/*
 * Base class for a background thread that reads the system log and hands entries to a
 * LogReaderListener. Construction records this process's pid and uid, then kills any logcat
 * processes already running under that uid before a subclass starts reading. The muted and
 * quitRequested flags are volatile, so mute, unmute and quit can be called from other threads
 * while a subclass's run loop polls them. LogObject holds one parsed entry.
 */
package com.lanviza.logcat;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.utils.process.ProcessUtils;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;

import java.io.IOException;
import java.text.SimpleDateFormat;

public abstract class LogReader extends Thread implements LogControl, LogSink {

    protected static final String DEFAULT_THREAD_NAME = "lanviza-log";

    protected LogReaderListener listener;
    /**
     * LogcatReader sets this after reading any line, and it sends onReaderStopped only while the
     * flag is still false.
     */
    protected boolean hadEntries = false;

    // set by constructor
    protected int pid;
    protected int uid;

    // these can be set from all threads
    protected volatile boolean muted = false;
    protected volatile boolean quitRequested = false;

    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private void killPidList(int pid) {
        final String pidList = ProcessUtils.getPidList(pid);
        if (null == pidList) {
            return;
        }

        String[] pids = pidList.split(",");
        for (int i = 0; i < pids.length; i++) {
            try {
                Runtime.getRuntime().exec("kill -9 " + pids[i]);
            } catch (IOException e) {
                Log.e(AppConstants.TAG, "E", e);
            }
        }

    }

    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private void killUidProcesses(int uid) {
        final String[] pidList = ProcessUtils.getAllPids();
        for (int i = 0; i < pidList.length; i++) {
            if (ProcessUtils.isLogcatOfUid(Integer.valueOf(pidList[i]), uid)) {
                try {
                    Runtime.getRuntime().exec("kill -9 " + pidList[i]);
                } catch (IOException e) {
                    Log.e(AppConstants.TAG, "E", e);
                }
            }
        }
    }

    public LogReader(LogReaderListener listener) {
        this.listener = listener;

        setName(DEFAULT_THREAD_NAME);

        this.pid = android.os.Process.myPid();
        this.uid = android.os.Process.myUid();

        // This runs during construction, so stale logcat processes are gone before start is
        // called.
        killUidProcesses(this.uid);
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void mute() {
        muted = true;
    }

    @Override
    public void quit() {
        quitRequested = true;
    }

    @Override
    public void unmute() {
        muted = false;
    }

    static class LogObject {
        long timestamp;

        String level;
        String tag;

        String pid;

        String text;

        @Override
        public String toString() {
            // A new formatter is made on each call; it shows the epoch-millisecond timestamp in
            // the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String timePrint = format.format(timestamp);

            return "LogObject:" +
                    "\n\ttimestamp = " + timestamp + " (" + timePrint + ")" +
                    "\n\tlevel = " + level +
                    "\n\ttag = " + tag +
                    "\n\tpid = " + pid +
                    "\n\ttext = " + text;
        }
    }
}
