package com.lanviza.util.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/**
	 * Decodes base64 image data into a drawable scaled for the given resources' density.
	 */
	public static Drawable fromBase64(Resources resources, String data) {
		// Base64.decode throws on malformed input; bytes that are not an image give a null bitmap
		// and so a drawable with no bitmap.
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return new BitmapDrawable(resources, bitmap);
	}

	/**
	 * Returns the drawable's bitmap, or draws it into a new one at its intrinsic size. Null when
	 * the drawable is null or has no size.
	 */
	public static Bitmap fromDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// The drawable's own bitmap is returned, not a copy, so recycling it also breaks the
		// drawable.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size, such as colour drawables, report -1 and give null.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * PNG bytes of the bitmap.
	 */
	public static byte[] toBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
