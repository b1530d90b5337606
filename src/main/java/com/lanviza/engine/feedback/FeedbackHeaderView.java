/*
 * Builds the feedback screen's header bar on the theme's accent color: a close icon at the left, a
 * bold title placed to its right, and a send icon at the right. Both icons are decoded from
 * embedded Base64 image data, and their clicks go to the FeedbackListener. The send button guards
 * itself: a click dims it and clears sendEnabled before notifying the listener, so later taps do
 * nothing until enableSend is called.
 */
package com.lanviza.engine.feedback;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanviza.g.j.SessionInfo;
import com.lanviza.utils.NameUtils;
import com.lanviza.util.platform.TextResources;
import com.lanviza.util.view.BitmapUtils;
import com.lanviza.utils.views.DisplayUtils;

public class FeedbackHeaderView extends RelativeLayout {

    /**
     * Base64 image data, turned into a Drawable by BitmapUtils.fromBase64 when the header is
     * built.
     */
    private static final String closeIconData = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQBAMAAAAVaP+LAAAAKlBMVEUAAAD///////////////////////////////////////////////////+Gu8ovAAAADnRSTlMAKKsMGK/n/8PXz8s88xyWDIwAAAGISURBVHgB7dUBRgZhFEbhOwQIgUEAbaAlDISWERgAom4DYLYwtIQ2EK0iAG0nBAe533Dgxz0reOD1RndpdV3XdV033cWghyXONL/dR9nV+3EKtOYeZY+5nSHNmf+SAMo8ToEy9xqUFQkgkhBAJQkgkBBAJQkgkhBAY9JH/rXXoMyXoaggATQUTWtBAmhbQpEIUiSCDIkgRSLIkAhSJIIMiSBFIsiQCFIkggyJIEUiyJAIUiSCDIkgRSLIkAgSJAMiSYFIciCSFIgkBwLJgUByIJAECCQBAkmCQHIgkCQIJA0CyYMw+9xDhNnzUARIkAAyJIAcCSBFAsiRAPIkgLbVkAA6ZkMCaJkUidehSLwOQyJIkQgyJIIUiSBDIkiRCDIkghSJIEMiSJEIMiSCFIkgQyJIkQgyJIIUiSBDIkiRCDIkghSJIEX6AqgkPUfdN0Al6Snqrn8AKkivNzEiAVSQACpIACGQACpIACGSACpJACGQACpJACGSAKpInzHolqCu67qu67qL6Bdr9VzexWPdYwAAAABJRU5ErkJggg==";
    private static final String sendIconData = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAACBUlEQVR4Ae3cAYaQARRF4R8hhNACwqAFtIMQAoSWMAgBWkIIIYSWEEIILSGEEEJLGAQIJ0CISjdjTN+3huce4B0AAAAAAAAAAAAA5696W9074G/0w+fqUXX9gD/Vz75Wz6tbx+9AvzblDQe05A0HNOQNByRvv0ULeaOFvNFC3mghb7SQN1rIGy3kjRbyRgt5o3Mw5O3agQManFXPqpMDBzR6U909cECjT9XDC5I3WsgbLeSNFvJGC3mjhbzRQt5oIW+0kDdiyRux5I1Y8kYseSOWvBFL3gh5W4S8LULeFiFvi5C3RcjbIuRtEfK2qE6qO9Vp9aR6Vb2vzmIkb9er29X96nH1onpXfQ55s17yZr3kbWS95A3rJW/WS96sl7xhveTNep1r3rBe8ma95I3qRnW7elA9rl5W76ovXQzfqtfVneP8UV2pTqq71Wn1tHpVfbjgGTurnlY3D/6jFdl9rE6rqweXf0VkyorIlBWRKStyWcmUFZEpKyJTVkSmrIhMWREuQaZaIFMhU4uQqUXI1CJkahEytQiZWoRMLUKmFrFkilgyRSyZIpZMEUumaCFTyNQEmZogUxNkaoJMTZCpCTI1QaYmyNQEmZrgWfYE/4wn+Kg+QaYmyNQEmZogUxNkaoJMTZCpCTI1YcoUTJmCKVMwZQqmTIFMAQAAAAAAAAAAAPBvfQf7ctRUs3TVqwAAAABJRU5ErkJggg==";

    private final ImageView sendButton;
    /**
     * Gates send clicks. disableSend and enableSend change it together with the icon's alpha.
     */
    private boolean sendEnabled = true;

    /**
     * setTextSize with no unit argument reads this as scaled pixels.
     */
    private static final float titleTextSize = 22;

    public FeedbackHeaderView(final Activity activity, final SessionInfo strings, Theme colorScheme, final FeedbackListener listener) {
        super(activity);

        // 30 dp in pixels for the current density, for example 60 px at density 2.0. Both icons
        // are square at this size.
        final int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

        setBackgroundColor(colorScheme.getAccentColor());
        
        ImageView closeButton = new ImageView(activity);
        // Each label comes from TextResources.getString, called with a feedback key and the result
        // of strings.localize.
        closeButton.setContentDescription(TextResources.getString(activity, NameUtils.FeedbackKeys.CLOSE, strings.localize("Close")));
        // A generated id is needed because the title is positioned with RIGHT_OF this id.
        closeButton.setId(DisplayUtils.generateViewId());
        Drawable closeIcon = BitmapUtils.fromBase64(getResources(), closeIconData);
        closeButton.setImageDrawable(closeIcon);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseClicked(v);
            }
        });
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        // Fixed 25 px margins on every side. The header height below adds 50 for the top and
        // bottom pair.
        closeButtonParams.setMargins(25, 25, 25, 25);
        closeButtonParams.addRule(CENTER_VERTICAL);
        addView(closeButton, closeButtonParams);

        TextView headerTitle = new TextView(activity);
        headerTitle.setTextSize(titleTextSize);
        SpannableString spannable = new SpannableString(TextResources.getString(activity, NameUtils.FeedbackKeys.TITLE, strings.localize("Feedback")));
        // The bold span covers the whole title, from 0 to its length.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), 0);
        headerTitle.setText(spannable);
        headerTitle.setTextColor(colorScheme.getTextColor());
        headerTitle.setPadding((int) DisplayUtils.dpToPx(activity,15), 0,0,0);
        RelativeLayout.LayoutParams headerTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerTitleParams.addRule(CENTER_VERTICAL);
        headerTitleParams.addRule(RelativeLayout.RIGHT_OF, closeButton.getId());
        // Top margin 5 dp converted to pixels; right and bottom margins are raw pixels.
        headerTitleParams.setMargins(0, (int) DisplayUtils.dpToPx(activity,5), 25, 25);
        addView(headerTitle, headerTitleParams);

        sendButton = new ImageView(activity);
        sendButton.setContentDescription(TextResources.getString(activity, NameUtils.FeedbackKeys.SEND, strings.localize("Send")));
        Drawable sendIcon = BitmapUtils.fromBase64(getResources(), sendIconData);
        sendButton.setImageDrawable(sendIcon);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling before notifying ensures a second tap during handling finds the flag
                // false and is dropped.
                if (sendEnabled) {
                    disableSend();
                    listener.onSendClicked(v);
                }
            }
        });
        // Sets the initial state through the same path the listener uses to re-enable: flag true,
        // full opacity.
        enableSend();
        RelativeLayout.LayoutParams sendButtonParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        sendButtonParams.addRule(CENTER_VERTICAL);
        sendButtonParams.addRule(ALIGN_PARENT_RIGHT);
        sendButtonParams.setMargins(25, 25, 25, 25);
        addView(sendButton, sendButtonParams);

        // Full width, with height equal to icon size plus the 50 px of vertical margin, for
        // example 60 + 50 = 110 px at density 2.0.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconSize + 50));
    }
    
    private void disableSend() {
        sendEnabled = false;
        // Alpha 0.1 shows the disabled state. The listener still receives the click events, and
        // the flag makes it ignore them.
        sendButton.setAlpha(0.1f);
    }

    /**
     * Public so the owner can restore sending once a send attempt has been handled.
     */
    public void enableSend() {
        sendEnabled = true;
        sendButton.setAlpha(1f);
    }
}
