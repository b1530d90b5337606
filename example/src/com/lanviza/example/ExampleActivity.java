package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.LanviZa;

/**
 * The host's part: one screen built in code that begins the SDK against the endpoint given by
 * the system property "lanviza.endpoint" (the stand-in collector by default).
 */
public class ExampleActivity extends Activity {

	public static final String APP_TOKEN = "example-app";

	TextView status;
	EditText name;
	EditText password;
	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK starts before the views are built, so the host exists by the time the button can
		// be pressed. The system property lets a run point it at another collector without
		// changing code.
		LanviZa.start(this, APP_TOKEN, System.getProperty("lanviza.endpoint", "http://127.0.0.1:8931/"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		status.setText("LanviZa example");
		name = new EditText(this);
		name.setHint("Name");
		password = new EditText(this);
		password.setHint("Password");
		// The password variation hides the typed characters on screen.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		button = new Button(this);
		button.setText("Sign in");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user id goes to the running SessionHost because start has already run;
				// before a start it would be kept for the next one.
				LanviZa.setUserId(name.getText().toString());
				LanviZa.logStackTrace("sign in pressed by " + name.getText());
				status.setText("Signed in as " + name.getText());
			}
		});
		layout.addView(status);
		layout.addView(name);
		layout.addView(password);
		layout.addView(button);
		setContentView(layout);
	}
}
