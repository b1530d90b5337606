/*
 * Runs on a timer to install the crash handler for the given CrashListener. The handler writes to
 * a crash file store bound to the host's current session token. The context and token are read
 * when the task runs, not when it is constructed.
 */
package com.lanviza.engine;

import com.lanviza.crash.CrashHandlerInstaller;
import com.lanviza.crash.CrashListener;
import com.lanviza.core.SessionHost;
import com.lanviza.util.io.CrashFileStore;

import java.util.TimerTask;

public class StatusReportTask extends TimerTask {

	private final CrashListener owner;
	private final SessionHost session;

	public StatusReportTask(CrashListener owner, SessionHost session) {
		this.owner = owner;
		this.session = session;
	}

	@Override
	public void run() {
		CrashHandlerInstaller.install(owner, CrashFileStore.forSession(session.getContext(), session.getSession().getSessionToken()));
	}
}
