package com.lanviza.util.system;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facts about the host app, read from the PackageManager.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * @return the application label, or the package name when it has none.
	 */
	public static String getAppName(Context context) {
		try {
			CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
			if (label != null) {
				return label.toString();
			}
		} catch (RuntimeException e) {
			// fall back to the package name
		}
		return context.getPackageName();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * @return the version code of the package, or -1 when it is not installed.
	 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode(PackageManager packageManager, String packageName) {
		try {
			// The deprecated int versionCode holds only the low 32 bits of the long version code.
			return packageManager.getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			return -1;
		}
	}

	/**
	 * @return the package name of the installer, or null when unknown.
	 */
	@SuppressWarnings("deprecation")
	public static String getReferrer(Context context) {
		try {
			// Null when no installer is recorded for the package.
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * May throw when the icon cannot be loaded.
	 */
	public static Drawable getApplicationIcon(Context context) {
		return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
	}

	/**
	 * @return the class names of the activities in the manifest; never null.
	 */
	public static List<String> getActivityNames(Context context) {
		List<String> names = new ArrayList<String>();
		// Without GET_ACTIVITIES the activities array is left null.
		PackageInfo info = getPackageInfo(context, PackageManager.GET_ACTIVITIES);
		if (info != null && info.activities != null) {
			for (ActivityInfo activity : info.activities) {
				names.add(activity.name);
			}
		}
		return names;
	}

	/**
	 * @return the permissions the manifest requests; never null.
	 */
	public static List<String> getPermissions(Context context) {
		List<String> names = new ArrayList<String>();
		// Requested in the manifest, not granted: a denied permission is still listed.
		PackageInfo info = getPackageInfo(context, PackageManager.GET_PERMISSIONS);
		if (info != null && info.requestedPermissions != null) {
			Collections.addAll(names, info.requestedPermissions);
		}
		return names;
	}

	private static PackageInfo getPackageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			return null;
		}
	}
}
