package com.lanviza.modules.capture.restore;

import android.view.View;

/**
 * Saves a view's alpha when built; restore() puts that alpha back.
 */
public class AlphaRestorer implements StateRestorer {

	private final View view;
	private final float alpha;

	public AlphaRestorer(View view) {
		this.view = view;
		// Read now, so build this before the view's alpha is changed.
		this.alpha = view.getAlpha();
	}

	@Override
	public void restore() {
		view.setAlpha(alpha);
	}
}
