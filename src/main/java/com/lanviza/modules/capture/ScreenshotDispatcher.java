package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.config.Options;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.engine.Session;
import com.lanviza.events.Event;
import com.lanviza.events.PipelineStatsEvent;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.NameUtils;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.utils.views.ScreenshotData;
import com.lanviza.utils.views.ViewBounds;
import com.lanviza.utils.views.ViewNode;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes one captured frame (dispatch), then, when run on the worker handler, turns it into a JPEG,
 * drops it when it repeats the last one or is all black, uploads it through a
 * {@link ScreenshotSender} and queues its stats and view tree.
 * <p>
 * Each outcome is reported to the attached {@link Listener}, so a waiting task always hears back.
 */
public class ScreenshotDispatcher implements Runnable {

	/**
	 * The last frame run, full size, kept for the crash flow. Its bitmap is never recycled here.
	 */
	private static volatile ScreenshotData lastFrame;

	private final Session session;
	private final EventQueue queue;
	private final Options options;
	private final SequenceInfo sequence;

	private Encryptor encryptor;
	private CollectorConfig collectorConfig;
	/**
	 * Default listener, so run never meets a null listener before attach.
	 */
	private Listener listener = new DefaultDispatcherListener();

	// The frame stored by dispatch and taken by run.
	private String sessionId;
	private Bitmap bitmap;
	private PixelData pixels;
	private ViewNode viewNode;
	private PipelineStatsEvent stats;

	/**
	 * Hash of the last JPEG that was not dropped as a repeat.
	 */
	private int lastHash;
	/**
	 * Needed because any int, 0 included, may be a hash; the first frame never counts as a repeat.
	 */
	private boolean hasLastHash = false;

	/**
	 * The capture interval is the task's: it adjusts it itself, the dispatcher leaves it alone.
	 */
	public ScreenshotDispatcher(Session session, EventQueue queue, Options options, SequenceInfo sequence, AdaptiveInterval interval) {
		this.session = session;
		this.queue = queue;
		this.options = options;
		this.sequence = sequence;
	}

	public void setEncryptor(Encryptor encryptor) {
		this.encryptor = encryptor;
	}

	public void setCollectorConfig(CollectorConfig collectorConfig) {
		this.collectorConfig = collectorConfig;
	}

	/**
	 * The frame listener is not called by the dispatcher; the task that owns it calls it.
	 */
	public void attach(Listener listener, ScreenshotTask.ScreenshotListener frameListener) {
		this.listener = listener;
	}

	/**
	 * Stores the frame for the next run. A frame not yet run is replaced. Layers, bounds and capture
	 * time are not used: the capture time is already on the stats.
	 */
	public synchronized void dispatch(String sessionId, Bitmap bitmap, PixelData pixels, ViewNode viewNode,
									  Set<String> layers, List<ViewBounds> bounds, long captureMs,
									  PipelineStatsEvent stats) {
		// A later run with no new dispatch finds bitmap and pixels null and ends in onEmptyBitmap;
		// sessionId and stats are kept.
		this.sessionId = sessionId;
		this.bitmap = bitmap;
		this.pixels = pixels;
		this.viewNode = viewNode;
		this.stats = stats;
	}

	/**
	 * The last frame run (bitmap and view tree), or null.
	 */
	public static ScreenshotData getLastFrame() {
		return lastFrame;
	}

	@Override
	public void run() {
		final String sessionId;
		Bitmap bitmap;
		final PixelData pixels;
		final ViewNode viewNode;
		final PipelineStatsEvent stats;
		final Listener listener;

		// Copy and clear under the lock, so a frame is run only once and a dispatch during the
		// rest of run stores a new frame.
		synchronized (this) {
			sessionId = this.sessionId;
			bitmap = this.bitmap;
			pixels = this.pixels;
			viewNode = this.viewNode;
			stats = this.stats;
			listener = this.listener;

			this.bitmap = null;
			this.pixels = null;
			this.viewNode = null;
		}

		// (1) nothing to send; the listener still hears back
		if (bitmap == null && pixels == null) {
			listener.onEmptyBitmap();
			return;
		}
		// Pixels are checked only when there is no bitmap; a bitmap always wins.
		if (bitmap == null && (pixels.getPixels() == null || pixels.getPixels().length == 0
				|| pixels.getWidth() <= 0 || pixels.getHeight() <= 0)) {
			listener.onEmptyPixels();
			return;
		}

		// (2) GL pixels to a bitmap
		if (bitmap == null) {
			bitmap = toBitmap(pixels);
			stats.recordRotationTime();
		}

		// Set before the repeat and black checks, so dropped frames still become the last frame.
		lastFrame = new ScreenshotData(bitmap, viewNode);

		// (3) scale, cap the longer side, compress
		float scaling = options.getVideoScaling();
		// Example: 1080x2400 at scaling 0.5 gives 540x1200; with maxSize 1000, the longer side
		// 1200 caps it to 450x1000.
		int width = (int) (bitmap.getWidth() * scaling);
		int height = (int) (bitmap.getHeight() * scaling);
		int maxSize = options.getMaxScreenshotSize();
		int longer = Math.max(width, height);
		if (maxSize > 0 && longer > maxSize) {
			// The long product keeps width * maxSize from overflowing int.
			width = (int) ((long) width * maxSize / longer);
			height = (int) ((long) height * maxSize / longer);
		}
		// At least 1 px, for example when scaling is 0.
		width = Math.max(1, width);
		height = Math.max(1, height);

		Bitmap scaled = bitmap;
		// A new bitmap only when the size changed; otherwise the full-size one is compressed
		// directly.
		if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
			scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		stats.recordResizeTime();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, options.getScreenshotQuality(), out);
		byte[] jpeg = out.toByteArray();
		stats.recordCompressTime();

		// (4) repeated or black frames are not sent
		int hash = Arrays.hashCode(jpeg);
		boolean same = hasLastHash && hash == lastHash;
		// Updated on every run, so a black frame followed by the same black frame reports
		// onSameScreenshot.
		lastHash = hash;
		hasLastHash = true;
		// Repeats skip the black scan, which reads every row of the scaled bitmap.
		boolean black = !same && isBlack(scaled);
		stats.recordHashTime();

		// Recycled only after isBlack has read it.
		if (scaled != bitmap) {
			// only the kept full-size bitmap must stay usable
			scaled.recycle();
		}

		if (same) {
			listener.onSameScreenshot();
			return;
		}
		if (black) {
			listener.onBlackScreenshot();
			return;
		}

		// (5) upload params
		final int seq = sequence.getSequence();
		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", session.getSessionToken());
		if (sessionId != null) {
			params.put("sessionId", sessionId);
		}
		params.put("seq", String.valueOf(seq));
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));

		// (6) upload
		UploadCallback callback = new UploadCallback(listener);
		ScreenshotSender sender = new ScreenshotSender(collectorConfig, params, jpeg, encryptor, stats, callback);
		// Set after construction, since the sender takes this callback, but before send, so a
		// failure can hand the sender over.
		callback.sender = sender;
		try {
			sender.send();
		} catch (Throwable t) {
			if (t instanceof GeneralSecurityException) {
				Log.e(AppConstants.TAG, NameUtils.LogMessages.ENCRYPTION_FAILED, t);
			} else {
				Log.e(AppConstants.TAG, NameUtils.LogMessages.SEND_FAILED, t);
			}
			// A send that throws is dropped, as ScreenshotTask.uploadPending does: the listener
			// hears a success, so nothing is resent.
			listener.onUploadSucceeded();
		}

		// (7) stats and view tree
		if (queue != null) {
			queue.add(stats);

			if (viewNode != null) {
				Map<String, Object> data = new HashMap<>(2);
				// The same seq as the upload, so the view tree pairs with its screenshot.
				data.put("seq", seq);
				data.put("viewNode", viewNode);
				queue.add(new Event(Event.VIEWTREE_TYPE, data));
			}
		}
	}

	/**
	 * GL gives RGBA bytes (read as little-endian ints: 0xAABBGGRR), rows bottom-up; a Bitmap wants
	 * ARGB ints, rows top-down.
	 */
	private static Bitmap toBitmap(PixelData data) {
		int width = data.getWidth();
		int height = data.getHeight();
		int[] src = data.getPixels();
		int[] argb = new int[width * height];

		// Row y goes to row height - 1 - y; with height 3, row 0 becomes row 2.
		for (int y = 0; y < height; y++) {
			int from = y * width;
			int to = (height - 1 - y) * width;
			for (int x = 0; x < width; x++) {
				int p = src[from + x];
				// Swaps R and B: 0x80FF2010 (A 80, B FF, G 20, R 10) becomes 0x801020FF; the mask
				// after >> 16 drops the sign bits.
				argb[to + x] = (p & 0xff00ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
			}
		}

		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static boolean isBlack(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int[] row = new int[width];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int p : row) {
				// Alpha is ignored, so 0xFF000000 and 0x00000000 both count as black.
				if ((p & 0x00ffffff) != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Tells the listener how the upload ended; a failed sender is handed over for a resend.
	 */
	private static class UploadCallback extends HttpCallback {
		private final Listener listener;
		ScreenshotSender sender;

		UploadCallback(Listener listener) {
			super("screenshot", null);
			this.listener = listener;
		}

		@Override
		public void onSuccess(String body) {
			// The base call logs the body first.
			super.onSuccess(body);
			listener.onUploadSucceeded();
		}

		@Override
		public void onFailure(Throwable error, String body) {
			super.onFailure(error, body);
			listener.onUploadFailed(sender);
		}
	}

	/**
	 * Outcomes of a run; each one ends the request that produced the frame.
	 */
	public interface Listener {
		void onSameScreenshot();

		void onBlackScreenshot();

		void onUploadSucceeded();

		void onUploadFailed(ScreenshotSender sender);

		void onEmptyBitmap();

		void onEmptyPixels();

		void onSkipped();

		boolean isThrottled();
	}
}
