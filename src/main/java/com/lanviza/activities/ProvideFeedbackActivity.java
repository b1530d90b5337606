package com.lanviza.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanviza.AppConstants;
import com.lanviza.FeedbackOptions;
import com.lanviza.LanviZa;
import com.lanviza.core.SessionHost;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.engine.Session;
import com.lanviza.engine.feedback.DefaultTheme;
import com.lanviza.engine.feedback.FeedbackHeaderView;
import com.lanviza.engine.feedback.FeedbackListener;
import com.lanviza.engine.feedback.FeedbackView;
import com.lanviza.engine.feedback.Theme;
import com.lanviza.g.j.SessionInfo;
import com.lanviza.g.k.StringsFactory;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.RequestParams;
import com.lanviza.util.constants.Keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The feedback screen: hosts a FeedbackView and sends its form with sendFeedback, or with
 * sendAnonymousFeedback when no session token is known. Its inputs come from setInput, because a
 * bitmap and a theme cannot travel in an Intent.
 */
public class ProvideFeedbackActivity extends Activity implements FeedbackListener {

	/**
	 * These are static, so a recreated screen reads the same inputs again; they hold until the
	 * next setInput.
	 */
	private static FeedbackOptions inputOptions;
	private static String inputTitle;
	private static String inputDescription;
	private static Map<String, String> inputTags;
	private static Bitmap inputScreenshot;
	private static int inputOverLayTransparentGap;
	private static boolean inputWatermarkHidden;
	/**
	 * Both flags default to true, so a screen started without setInput still shows the title and
	 * description fields.
	 */
	private static boolean inputTitleEnabled = true;
	private static boolean inputDescriptionEnabled = true;
	private static Theme inputTheme;

	private SessionInfo strings;
	private FeedbackView feedbackView;

	/**
	 * Inputs of the next feedback screen; call before starting this activity. tags may be null
	 * (no tag rows); a null theme gives DefaultTheme.
	 */
	public static void setInput(FeedbackOptions options, String title, String description, Map<String, String> tags, Bitmap screenshot, int overLayTransparentGap, boolean isWatermarkHidden, boolean isTitleEnabled, boolean isDescriptionEnabled, Theme theme) {
		inputOptions = options;
		inputTitle = title;
		inputDescription = description;
		inputTags = tags;
		inputScreenshot = screenshot;
		inputOverLayTransparentGap = overLayTransparentGap;
		inputWatermarkHidden = isWatermarkHidden;
		inputTitleEnabled = isTitleEnabled;
		inputDescriptionEnabled = isDescriptionEnabled;
		inputTheme = theme;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The same fixed flags as ActivityFlagsStore.restoreFlags sets for this screen.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		strings = StringsFactory.forContext(this);
		Theme theme = inputTheme != null ? inputTheme : new DefaultTheme();
		feedbackView = new FeedbackView(this, strings, inputOptions, inputTitle, inputDescription, inputTags, inputScreenshot, inputOverLayTransparentGap, inputWatermarkHidden, inputTitleEnabled, inputDescriptionEnabled, theme, this);
		setContentView(feedbackView);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This is called only for configuration changes that the manifest lets the activity handle
		// itself; otherwise the screen is recreated from the static inputs.
		feedbackView.refreshLayoutDeferred();
	}

	@Override
	public void onScreenshotClicked() {
		// FeedbackView has already opened the board.
	}

	@Override
	public void onCloseClicked(View button) {
		finish();
	}

	@Override
	public void onSendClicked(final View button) {
		String title = feedbackView.getTitle();
		String description = feedbackView.getDescription();
		Map<String, String> fields = feedbackView.getFields();

		// The form is empty only when the title, the description and every field are empty; one
		// filled value is enough. With no fields, only the title and description decide.
		boolean empty = TextUtils.isEmpty(title) && TextUtils.isEmpty(description);
		for (String value : fields.values()) {
			empty = empty && TextUtils.isEmpty(value);
		}
		if (empty) {
			toast("Please fill in the form");
			// The button is armed again so the user can retry after filling in the form.
			armSend(button);
			return;
		}

		SessionHost host = LanviZa.getHost();
		CollectorConfig client = host != null ? host.getRestClient() : null;
		// With no host or no client the SDK has not started, so nothing is sent and the button is
		// armed again.
		if (client == null) {
			Log.w(AppConstants.TAG, "Feedback not sent: LanviZa is not started");
			armSend(button);
			return;
		}
		toast("Sending feedback...");

		Session session = host.getSession();
		String token = session != null ? session.getSessionToken() : null;
		// The offline session's token is unknown to the server.
		boolean anonymous = token == null || Session.ANONYMOUS_ID.equals(token);

		RequestParams params = new RequestParams();
		if (!anonymous) {
			// The token is sent only when the server knows it; anonymous feedback goes without
			// one.
			params.put(Keys.SESSION_TOKEN, token);
		}
		params.put("title", title);
		params.put("description", description);
		for (Map.Entry<String, String> field : fields.entrySet()) {
			params.put(field.getKey(), field.getValue());
		}
		Bitmap screenshot = feedbackView.getScreenshot();
		if (screenshot != null) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// The screenshot is sent as JPEG at quality 90. The input stream is made after
			// compress, so it holds the whole image.
			screenshot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			params.putFile("screenshot", new ByteArrayInputStream(jpeg.toByteArray()), "screenshot.jpg", "image/jpeg");
		}

		// Called on the HTTP thread; UI work goes to the main thread.
		HttpCallback callback = new HttpCallback() {
			@Override
			public void onSuccess(String body) {
				super.onSuccess(body);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toast("Thank you for your feedback");
						// The screen closes only on success. On failure it stays open with its
						// input and the send button armed again.
						finish();
					}
				});
			}

			@Override
			public void onFailure(Throwable error, String body) {
				super.onFailure(error, body);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// runOnUiThread is needed because the header's view can be touched only
						// from the main thread.
						armSend(button);
					}
				});
			}
		};
		if (anonymous) {
			client.sendAnonymousFeedback(params, callback);
		} else {
			client.sendFeedback(params, callback);
		}
	}

	/**
	 * The header disables its send button before onSendClicked; this arms it again.
	 */
	private void armSend(View button) {
		// Only a button inside the header can be armed again; with any other parent nothing
		// happens.
		if (button.getParent() instanceof FeedbackHeaderView) {
			((FeedbackHeaderView) button.getParent()).enableSend();
		}
	}

	private void toast(String text) {
		// strings is set in onCreate, so toast must not be called before it.
		Toast.makeText(this, strings.localize(text), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDrawingSaved() {
		// The board's Save: take the marked-up screenshot.
		feedbackView.retakeScreenshot();
	}

	@Override
	public void onDrawingBoardClosed() {
		// FeedbackView has closed the board.
	}

	@Override
	public void onScreenshotRemoved() {
		// FeedbackView has dropped the screenshot.
	}

	@Override
	public void onUndoClicked(View button) {
		// No view raises it.
	}

	@Override
	public void onReset() {
		// No view raises it.
	}
}
