package com.lanviza.modules.capture.restore;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Undoes the insertion of a stand-in view: restore() removes it from its parent.
 */
public class ViewSwapRestorer implements StateRestorer {

	private final View replacement;

	public ViewSwapRestorer(View replacement) {
		this.replacement = replacement;
	}

	@Override
	public void restore() {
		ViewParent parent = replacement.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(replacement);
		}
	}
}
