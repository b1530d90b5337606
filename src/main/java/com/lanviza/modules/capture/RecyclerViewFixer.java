/*
 * Applies a one-time layout fix to each RecyclerView under a root view, when the capture settings
 * enable it. Views already treated are remembered by hash code, so later visits skip them. The
 * RecyclerView class is looked up at run time, and a missing class or any thrown error leaves the
 * views as they are.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;

import com.lanviza.AppConstants;
import com.lanviza.utils.views.DisplayUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecyclerViewFixer implements LayoutRefresher {

	private Set<Integer> fixedViewHashes = new HashSet<Integer>();

	@Override
	@SuppressWarnings("unchecked")
	public void visit(View rootView, CaptureSettings settings) {
		if (!settings.isFixRecyclerViews()) {
			return;
		}

		try {
			Class<? extends View> recyclerViewClass = DisplayUtils.findRecyclerViewClass();
			if (recyclerViewClass == null) {
				return;
			}

			List<? extends View> recyclerViews = DisplayUtils.findViewsOfType(rootView, recyclerViewClass);
			for (View view : recyclerViews) {
				if (!fixedViewHashes.contains(view.hashCode())) {
					fixedViewHashes.add(view.hashCode());
					Log.d(AppConstants.TAG, "Applying compatibility fix for RecyclerView: " + view.toString());
					// forceLayout marks the view for a fresh layout pass before the posted fix
					// runs.
					view.forceLayout();
					view.post(new RecyclerViewLayoutFix(view));
				}
			}
		} catch (Throwable ignored) {
			// any error skips the RecyclerView fix
		}
	}
}
