package com.lanviza.utils.process;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.lanviza.util.io.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process helpers, reading /proc. Nothing here throws a checked exception.
 */
public final class ProcessUtils {

	private static final String PROC = "/proc";
	private static final String LOGCAT = "logcat";

	private ProcessUtils() {
	}

	/**
	 * @return true when this process's RunningAppProcessInfo has foreground importance.
	 */
	public static boolean isAppInForeground(Context context) {
		// Any runtime failure of the system service counts as background, so callers get false
		// rather than an exception.
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (am == null) {
				return false;
			}
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes == null) {
				return false;
			}
			int myPid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == myPid) {
					// Only this process's entry decides. If it is absent from the list, the result
					// is false.
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		} catch (RuntimeException e) {
			// no answer counts as background
		}
		return false;
	}

	/**
	 * Returns the children of pid that isLogcatOfUid accepts for this app's uid (stale logcat
	 * readers), comma separated, or null when there are none.
	 */
	public static String getPidList(int pid) {
		// Only children running under this app's own uid can be listed.
		int uid = Process.myUid();
		StringBuilder sb = new StringBuilder();
		for (String child : getAllPids()) {
			// getAllPids gives only names of 1 to 9 digits, so this parse cannot overflow.
			int childPid = Integer.parseInt(child);
			// readParentPid gives -1 for a vanished or unreadable process, which matches no
			// positive pid.
			if (pid == readParentPid(childPid) && isLogcatOfUid(childPid, uid)) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(child);
			}
		}
		// For example, children 812 and 930 give "812,930".
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * @return the numeric entries of /proc; empty when /proc cannot be read.
	 */
	public static String[] getAllPids() {
		String[] names = new File(PROC).list();
		List<String> pids = new ArrayList<String>();
		if (names != null) {
			for (String name : names) {
				if (isNumber(name)) {
					pids.add(name);
				}
			}
		}
		return pids.toArray(new String[pids.size()]);
	}

	/**
	 * True only for a logcat process of the given uid: its /proc status "Uid:" is uid and its
	 * command line starts with "logcat". Never true for this process, so killing what it accepts
	 * cannot hit the app.
	 */
	public static boolean isLogcatOfUid(int pid, int uid) {
		// Zero and negatives are not processes. Refusing our own pid keeps the app out even if its
		// command line starts with logcat.
		if (pid <= 0 || pid == Process.myPid()) {
			return false;
		}
		String status = read(PROC + "/" + pid + "/status");
		if (status == null || readUid(status) != uid) {
			return false;
		}
		String cmdline = read(PROC + "/" + pid + "/cmdline");
		if (cmdline == null) {
			return false;
		}
		// This is a prefix match on the NUL-separated command line, so only argv[0] is tested.
		return cmdline.startsWith(LOGCAT);
	}

	private static int readUid(String status) {
		for (String line : status.split("\n")) {
			if (line.startsWith("Uid:")) {
				// The Uid line lists real, effective, saved and filesystem uids. Only the first,
				// the real uid, is compared.
				String[] parts = line.substring(4).trim().split("\\s+");
				return parseInt(parts[0]);
			}
		}
		// Gives -1 without a Uid line. myUid is never negative, so the caller's check then fails.
		return -1;
	}

	private static int readParentPid(int pid) {
		String status = read(PROC + "/" + pid + "/status");
		if (status != null) {
			for (String line : status.split("\n")) {
				if (line.startsWith("PPid:")) {
					return parseInt(line.substring(5).trim());
				}
			}
		}
		return -1;
	}

	/**
	 * Every read error becomes null, which keeps the promise that nothing here throws a checked
	 * exception.
	 */
	private static String read(String path) {
		try {
			return FileStorage.readString(path);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static boolean isNumber(String name) {
		// Capping at 9 digits keeps every accepted name within int range: at most 999,999,999.
		if (name.length() == 0 || name.length() > 9) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
}
