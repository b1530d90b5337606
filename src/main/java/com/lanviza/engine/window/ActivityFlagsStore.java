/*
 * Stores each activity's window flags and system UI visibility, keyed by the activity's hashCode,
 * so they can be put back later. saveFlags must run for an instance before restoreFlags can
 * restore anything for it. The feedback activity is excluded from saving; on restore it instead
 * gets a fixed set of translucent, no-limits flags.
 */
package com.lanviza.engine.window;

import android.app.Activity;
import android.view.WindowManager;

import com.lanviza.activities.ProvideFeedbackActivity;

import java.util.HashMap;
import java.util.Map;

public class ActivityFlagsStore {

	private Map<Integer, Integer> savedFlags = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> savedVisibility = new HashMap<Integer, Integer>();

	private boolean enabled = true;

	public void saveFlags(Activity activity) {
		if (!enabled) return;

		if (activity instanceof ProvideFeedbackActivity) {
			return;
		}

		int flags = activity.getWindow().getAttributes().flags;
		int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();

		// Both maps use the same key, so a later save for the same instance overwrites both
		// values.
		savedFlags.put(activity.hashCode(), flags);
		savedVisibility.put(activity.hashCode(), visibility);
	}

	public void restoreFlags(Activity activity) {
		if (!enabled) return;

		if (activity instanceof ProvideFeedbackActivity) {
			// The fixed flags are applied every time, whatever was saved, and the method then
			// returns before the maps are consulted.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			return;
		}

		// Restores only when both values exist. The check also keeps the Integer unboxing below
		// from hitting null.
		if (!savedFlags.containsKey(activity.hashCode()) || !savedVisibility.containsKey(activity.hashCode())) {
			return;
		}

		int flags = savedFlags.get(activity.hashCode());
		int visibility = savedVisibility.get(activity.hashCode());

		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// The whole flags word is replaced, not merged, so flags added since the save are dropped.
		params.flags = flags;
		activity.getWindow().setAttributes(params);
		activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
	}
}
