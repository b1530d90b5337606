package com.lanviza.buildinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lanviza.core.ExceptionReporter;
import com.lanviza.core.SessionHost;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.RequestParams;
import com.lanviza.util.system.AppInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers server requests for the activity and permission lists and the app icon by uploading them
 * together in one call.
 */
public class BuildInfoReporter extends ExceptionReporter {

	private final SessionHost host;

	public BuildInfoReporter(SessionHost host) {
		this.host = host;
	}

	private byte[] captureAppIcon(Context c) {
		try {
			Drawable appIcon = AppInfo.getApplicationIcon(c);
			if (appIcon != null) {

				int w = appIcon.getIntrinsicWidth();
				int h = appIcon.getIntrinsicHeight();
				// The bitmap takes the drawable's intrinsic size; a drawable reporting zero or
				// negative size makes createBitmap throw, which the catch turns into a null
				// result.
				Bitmap iconBitmap = Bitmap.createBitmap(w, h,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(iconBitmap);
				appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				appIcon.draw(canvas);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 80 has no effect on the output.
				iconBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
				return baos.toByteArray();
			}
		} catch (Throwable t) {

		}

		return null;
	}

	@Override
	public void onMetadata(Context c, JSONObject data) {
		// Nothing is uploaded unless at least one of the two request keys is present; either key
		// alone triggers an upload of just that part.
		if (data.has("requestBuildInfo") || data.has("requestAppIcon")) {
			sendBuildInfo(c, data.has("requestBuildInfo"),
					data.has("requestAppIcon"));
		}
	}

	private void sendBuildInfo(Context c, boolean withAppInfo,
			boolean withAppIcon) {

		RequestParams params = new RequestParams();
		params.put("sessionToken", host.getSession().getSessionToken());

		if (withAppInfo) {

			List<String> activities = AppInfo.getActivityNames(c);
			List<String> permissions = AppInfo.getPermissions(c);

			params.put("activities", new JSONArray(activities).toString());
			params.put("permissions", new JSONArray(permissions).toString());
		}

		if (withAppIcon) {
			byte[] buffer = captureAppIcon(c);
			// An icon that could not be captured is left out, and the upload still goes ahead.
			if (buffer != null) {
				params.putFile("icon", new ByteArrayInputStream(buffer), "icon.jpeg",
						"image/png");
			}
		}

		host.getRestClient().sendAppInfo(params, new HttpCallback());

	}

}
