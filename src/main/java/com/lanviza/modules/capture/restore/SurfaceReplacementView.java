package com.lanviza.modules.capture.restore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for a surface that View.draw cannot render. It paints the source's content when it can
 * get it (PixelCopy, API 24 and above, valid surface), else a black fill over its bounds.
 */
public class SurfaceReplacementView extends View {

	/**
	 * The longest a draw waits for the copy of the source's surface.
	 */
	private static final long COPY_TIMEOUT_MS = 200;

	/**
	 * PixelCopy reports on a handler; the drawing thread waits for it, so that handler must run on
	 * a thread of its own.
	 */
	private static HandlerThread copyThread;

	private final Paint fill = new Paint();
	private SurfaceView source;

	public SurfaceReplacementView(Context context, GLSurfaceView source) {
		this(context);
		this.source = source;
	}

	public SurfaceReplacementView(Context context) {
		super(context);
		// Black, so a frame with no copy draws as a black fill.
		fill.setColor(Color.BLACK);
	}

	public void setSource(SurfaceView source) {
		this.source = source;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap content = copySource();
		if (content != null) {
			// The copy already has this view's size, so drawing it at 0,0 covers the whole view.
			canvas.drawBitmap(content, 0, 0, null);
		} else {
			canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
		}
	}

	/**
	 * The source's current content at this view's size, or null when it cannot be had in time.
	 */
	private Bitmap copySource() {
		// PixelCopy from a SurfaceView needs API 24 (N); a zero-size view has nothing to fill.
		if (source == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || getWidth() <= 0 || getHeight() <= 0) {
			return null;
		}

		Surface surface = source.getHolder().getSurface();
		if (surface == null || !surface.isValid()) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// -1 stays when the wait times out; it is not SUCCESS, so a copy that finishes late is
		// ignored.
		final AtomicInteger result = new AtomicInteger(-1);
		final CountDownLatch done = new CountDownLatch(1);
		try {
			PixelCopy.request(source, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
				@Override
				public void onPixelCopyFinished(int copyResult) {
					result.set(copyResult);
					done.countDown();
				}
			}, getCopyHandler());

			// Blocks the drawing thread for up to 200 ms; the result is read even when the wait
			// timed out.
			done.await(COPY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (IllegalArgumentException e) {
			// the surface became invalid after the check
			return null;
		} catch (InterruptedException e) {
			// Keeps the interrupt flag for the caller.
			Thread.currentThread().interrupt();
			return null;
		}

		return result.get() == PixelCopy.SUCCESS ? bitmap : null;
	}

	private static synchronized Handler getCopyHandler() {
		// Started once and never quit; every call gets a new Handler on the same looper.
		if (copyThread == null) {
			copyThread = new HandlerThread("lanviza-surface-copy");
			copyThread.start();
		}
		return new Handler(copyThread.getLooper());
	}
}
