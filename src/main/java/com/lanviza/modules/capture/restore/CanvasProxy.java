package com.lanviza.modules.capture.restore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A canvas that passes bitmap drawing on to a target canvas and reports the target's hardware
 * acceleration as its own.
 */
public class CanvasProxy extends Canvas {

	private final Canvas target;

	public CanvasProxy(Canvas target) {
		// Only this drawBitmap overload reaches the target; every other draw call lands on this
		// canvas itself.
		this.target = target;
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		target.drawBitmap(bitmap, left, top, paint);
	}

	@Override
	public boolean isHardwareAccelerated() {
		return target.isHardwareAccelerated();
	}
}
