package com.lanviza.util.platform;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Windows and screen metrics. Window roots and windows are found by reflection on framework
 * fields, since no public API lists them.
 */
public class ScreenUtils {

	/**
	 * The root views of every window of the process, from WindowManagerGlobal.mViews (a list since
	 * API 19, an array before). Null when they cannot be read.
	 */
	public static View[] getRootViews() {
		try {
			// Hidden framework class; any failure from here on gives null rather than an
			// exception.
			Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
			Object global = globalClass.getMethod("getInstance").invoke(null);
			Field viewsField = globalClass.getDeclaredField("mViews");
			viewsField.setAccessible(true);
			Object views = viewsField.get(global);
			if (views instanceof List) {
				// Copied into a new array, so later changes to the framework's list do not show in
				// the result.
				return ((List<?>) views).toArray(new View[0]);
			}
			if (views instanceof View[]) {
				// The framework's own array, not a copy; callers must not change it.
				return (View[]) views;
			}
		} catch (Throwable t) {
			// not readable on this platform
		}
		return null;
	}

	/**
	 * The window holding the view, read from the decor view's mWindow field. With fromRoot the
	 * lookup starts at the view's root view (the decor view); otherwise the view itself must be
	 * the decor view. Null when there is none.
	 */
	public static Window findWindow(View view, boolean fromRoot) {
		if (view == null) {
			return null;
		}
		View root = fromRoot ? view.getRootView() : view;
		// Walks up to View, since mWindow may be declared on a superclass of the root's class.
		for (Class<?> c = root.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
			try {
				Field windowField = c.getDeclaredField("mWindow");
				windowField.setAccessible(true);
				Object window = windowField.get(root);
				// The first class declaring mWindow decides; a value there that is not a Window
				// gives null without searching further.
				return window instanceof Window ? (Window) window : null;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Throwable t) {
				return null;
			}
		}
		return null;
	}

	/**
	 * The padding of the window's decor view on each side, like insets; all zero in the usual
	 * case or without a decor view.
	 */
	public static Rect getDecorRect(Window window) {
		View decor = window != null ? window.peekDecorView() : null;
		if (decor == null) {
			return new Rect();
		}
		// Example: padding 0, 63, 0, 126 gives Rect(0, 63, 0, 126), read as left, top, right,
		// bottom.
		return new Rect(decor.getPaddingLeft(), decor.getPaddingTop(), decor.getPaddingRight(), decor.getPaddingBottom());
	}

	/**
	 * Thickness in pixels of the navigation bar, on whichever side it is: the part of the real
	 * display size the app does not get. 0 when there is none or below API 17.
	 */
	public static int getNavigationBarWidth(Activity activity) {
		// getRealSize needs API 17.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return 0;
		}
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		Point real = new Point();
		display.getSize(size);
		display.getRealSize(real);
		// Example: real 1080x2340 and app 1080x2214 gives 126; in landscape the width difference
		// counts instead. The outer max keeps it from going negative.
		return Math.max(0, Math.max(real.x - size.x, real.y - size.y));
	}

	/**
	 * Height in pixels of a navigation bar at the bottom of the window's display; 0 when there is
	 * none, the window is null, or below API 17.
	 */
	public static int getNavigationBarHeight(Window window) {
		if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return 0;
		}
		Display display = window.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		Point real = new Point();
		display.getSize(size);
		display.getRealSize(real);
		// Only the height difference counts, so a bar at the side gives 0.
		return Math.max(0, real.y - size.y);
	}

	/**
	 * Display rotation in degrees: 0, 90, 180 or 270.
	 */
	public static int getRotation(Activity activity) {
		// Surface.ROTATION_0..ROTATION_270 are 0..3
		return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	/**
	 * Status bar height in pixels from the system resources, or -1 when unknown.
	 */
	public static int getStatusBarHeight() {
		Resources resources = Resources.getSystem();
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource does not exist, hence the -1 fallback.
		return id > 0 ? resources.getDimensionPixelSize(id) : -1;
	}
}
