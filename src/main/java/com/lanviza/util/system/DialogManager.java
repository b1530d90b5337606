package com.lanviza.util.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.lanviza.AppConstants;

/**
 * Creates and dismisses the SDK's dialogs.
 */
public final class DialogManager {

	private DialogManager() {
	}

	public static AlertDialog.Builder createBuilder(Activity activity) {
		// Takes an activity, since a dialog needs an activity window to be shown.
		return new AlertDialog.Builder(activity);
	}

	/**
	 * Dismisses the dialog; a window that is no longer attached is ignored.
	 */
	public static void dismiss(DialogInterface dialog) {
		if (dialog == null) {
			return;
		}
		// Only IllegalArgumentException is caught; other failures from dismiss still reach the
		// caller.
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			// "View not attached to window manager": the window is already gone
			Log.d(AppConstants.TAG, "Dialog was not attached to a window", e);
		}
	}

	/**
	 * Called after a dialog is shown; nothing to do.
	 */
	public static void afterShow(AlertDialog dialog) {
	}
}
