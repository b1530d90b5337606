/*
 * Snapshots a masked view's window rect, absolute rect and chain of ancestor hash codes when
 * created, so later checks can tell whether the view moved or was re-parented. screenRect is the
 * rect later painted black, shifted by the copy offset of the matching window.
 */
package com.lanviza.modules.capture;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import com.lanviza.util.platform.ScreenUtils;
import com.lanviza.utils.views.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

class ViewVisibility {
	
	/**
	 * Hash codes from the nearest parent up to the root, in order.
	 */
	final List<Integer> ancestorHashes = new ArrayList<Integer>();

	final View view;

	final Rect screenRect;
	final Rect initialRect;
	boolean visible = true;

	public ViewVisibility(View view) {
		screenRect = DisplayUtils.getWindowRect(view);
		initialRect = DisplayUtils.getAbsoluteRect(view);
		this.view = view;

		ViewParent parent = view.getParent();
		while (parent != null) {
			ancestorHashes.add(parent.hashCode());
			parent = parent.getParent();
		}
	}

	public boolean isVisible() {
		return DisplayUtils.isShownOnScreen(view) && view.getLocalVisibleRect(new Rect());
	}

	public boolean checkVisibility() {
		// Once false, the result stays false on every later call.
		if (!visible) {
			return false;
		}

		Rect absoluteRect = DisplayUtils.getAbsoluteRect(view);
		Rect clippedRect = DisplayUtils.getClippedRect(view);

		visible = visible && initialRect.equals(absoluteRect);

		ViewParent parent = view.getParent();
		if (parent == null && ancestorHashes.size() > 0) {
			visible = false;
		} else {
			int i = 0;
			while (parent != null) {
				visible = visible && (ancestorHashes.get(i) == parent.hashCode());

				if (!visible) {
					break;
				}

				parent = parent.getParent();

				++i;
			}
		}

		if (clippedRect.height() == 0 || clippedRect.width() == 0) {
			visible = false;
		}

		// A view that is not shown on screen counts as visible here, whatever the checks above
		// found.
		visible = visible || !DisplayUtils.isShownOnScreen(view);

		return this.visible;
	}

	public void offset(Window window, int offsetX, int offsetY) {
		if (window == null) {
			return;
		}

		// Offsets apply only to views in the copied window. Views of another window keep their
		// rect.
		if (window != ScreenUtils.findWindow(view.getRootView(), true)) {
			return;
		}

		screenRect.left += offsetX;
		screenRect.right += offsetX;
		screenRect.top += offsetY;
		screenRect.bottom += offsetY;
	}

	public String describe() {
		return DisplayUtils.describeView(view) 
				+ " - visible: "
				+ view.getLocalVisibleRect(new Rect()) 
				+ " - " + 
				DisplayUtils.getPositionInfo(view).toString();
	}

}
