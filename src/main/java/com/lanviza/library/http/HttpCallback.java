package com.lanviza.library.http;

import android.util.Log;

import com.lanviza.AppConstants;

/**
 * Result of one HTTP request. onSuccess or onFailure comes first, onFinish always last. The calls
 * come on the request's own thread.
 */
public class HttpCallback {

	private final String name;
	private final HttpCallback next;

	public HttpCallback() {
		this(null, null);
	}

	/**
	 * @param name label used in the log.
	 * @param next when not null, gets the same calls after this one.
	 */
	public HttpCallback(String name, HttpCallback next) {
		this.name = name;
		this.next = next;
	}

	/**
	 * Called for a 2xx reply; passes the body on to onResponse.
	 */
	public void onSuccess(String body) {
		// onResponse runs before the next callback in the chain, so an override sees the body
		// first.
		onResponse(body);
		if (next != null) {
			next.onSuccess(body);
		}
	}

	public void onResponse(String body) {
		Log.v(AppConstants.TAG, "Response" + label() + ": " + body);
	}

	/**
	 * Called for a reply other than 2xx (with its body) or when the request failed (body null).
	 */
	public void onFailure(Throwable error, String body) {
		Log.d(AppConstants.TAG, "Request" + label() + " failed: " + error + (body != null ? ", body: " + body : ""));
		if (next != null) {
			next.onFailure(error, body);
		}
	}

	/**
	 * Does no work itself; it only forwards, so the whole chain hears the end.
	 */
	public void onFinish() {
		if (next != null) {
			next.onFinish();
		}
	}

	private String label() {
		// With name "screenshot" the log reads "Response screenshot: ..."; without a name the
		// space is left out.
		return name != null ? " " + name : "";
	}
}
