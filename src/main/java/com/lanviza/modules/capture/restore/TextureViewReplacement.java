package com.lanviza.modules.capture.restore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;

/**
 * Stands in for a TextureView during a capture pass: it draws the texture's current bitmap, which
 * View.draw does not render on a software canvas.
 */
public class TextureViewReplacement extends View {

	/**
	 * Read again on every draw, so a new texture bitmap shows on the next pass without resetting
	 * it.
	 */
	private TextureView source;

	public TextureViewReplacement(Context context) {
		super(context);
	}

	public void setSource(TextureView source) {
		this.source = source;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (source == null) {
			return;
		}

		// Null while the texture is not available.
		Bitmap b = source.getBitmap();
		if (b != null) {
			// Drawn at the origin and unscaled; getBitmap() returns a bitmap the size of the
			// texture view.
			canvas.drawBitmap(b, 0, 0, null);
		}
	}
}
