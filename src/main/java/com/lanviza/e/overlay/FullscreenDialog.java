package com.lanviza.e.overlay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanviza.util.system.DialogManager;

import java.lang.ref.WeakReference;

/**
 * A transparent, undimmed, full-size dialog that passes outside touches and key events on to its
 * activity.
 */
public class FullscreenDialog extends Dialog implements DialogInterface.OnKeyListener {
	private final int originalUiVisibility;
	/**
	 * Held weakly so the dialog does not keep a finished activity alive.
	 */
	private final WeakReference<Activity> activityRef;
	private View contentView;
	private final ViewGroup.LayoutParams layoutParams;

	/**
	 * Construct with content view and layout params
	 */
	public FullscreenDialog(Activity context, View contentView, ViewGroup.LayoutParams layoutParams) {
		super(context);
		this.contentView = contentView;
		this.layoutParams = layoutParams;
		this.activityRef = new WeakReference<>(context);

		Window window = context.getWindow();
		// Captured before the dialog is shown, so show() can put the activity's system UI flags
		// back.
		this.originalUiVisibility = window.getDecorView().getSystemUiVisibility();

		// Neither the back key nor an outside touch cancels the dialog.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnKeyListener(this);

		// force a redraw of the content view
		contentView.invalidate();
	}

	private void applyFullscreenWindow() {
		Window window = getWindow();
		if (window == null) {
			return;
		}

		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside the dialog window go to the windows behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		WindowManager.LayoutParams params = window.getAttributes();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
	}

	/**
	 * Dismisses the dialog and releases the content view.
	 */
	public synchronized void dismissAndRelease() {
		DialogManager.dismiss(this);
		// Drops the reference so the view can be garbage-collected after dismissal.
		contentView = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(contentView, layoutParams);
		// After setContentView: building the decor puts a floating dialog back to wrap-content.
		applyFullscreenWindow();
	}

	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
		// dispatch the event to the parent activity so options are not missed
		Activity activity = activityRef.get();
		if (activity != null) {
			activity.dispatchKeyEvent(keyEvent);
		}
		// Returning false lets the dialog handle the key as well.
		return false;
	}

	/**
	 * Shows the dialog without taking focus (FLAG_NOT_FOCUSABLE).
	 */
	@Override
	public void show() {
		Window window = getWindow();
		// Must be set before super.show() so the dialog never takes focus from the activity.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();

		// restore the activity's system UI visibility after showing dialog
		window.getDecorView().setSystemUiVisibility(this.originalUiVisibility);
	}
}
