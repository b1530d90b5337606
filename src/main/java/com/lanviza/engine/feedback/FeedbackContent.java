package com.lanviza.engine.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.g.j.SessionInfo;
import com.lanviza.utils.views.DisplayUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The feedback form: the header on top, then the title field (when enabled), the description
 * field (when enabled), a row per tag plus one for the email, and a thumbnail of the screenshot.
 * Tapping the thumbnail raises onScreenshotClicked, which opens the drawing board.
 */
class FeedbackContent extends LinearLayout {

    /** Field name of the email row in getFields. */
    private static final String EMAIL_KEY = "email";

    private final FeedbackHeaderView header;
    private final EditText titleField;
    private final EditText descriptionField;
    /** Field names in display order; first = label, second = input. */
    private final List<String> fieldKeys = new ArrayList<String>();
    /**
     * fieldKeys, fieldRows and initialValues are parallel: index i in each refers to the same row,
     * and addFieldRow is the only place that appends to them.
     */
    private final List<TextViewPair> fieldRows = new ArrayList<TextViewPair>();
    private final List<String> initialValues = new ArrayList<String>();
    private final LinearLayout thumbnailRow;
    private final ImageView thumbnail;

    private final String initialTitle;
    private final String initialDescription;
    private final Bitmap initialScreenshot;

    FeedbackContent(final Activity activity, final SessionInfo strings, final String title, final String description, final Map<String, String> tags, final FeedbackOptions options, final Bitmap screenshot, final int overLayTransparentGap, final boolean isTitleEnabled, final boolean isDescriptionEnabled, final Theme theme, final FeedbackListener listener) {
        super(activity);
        setOrientation(LinearLayout.VERTICAL);
        // The gap above the form stays transparent, so the shadow behind shows through.
        setPadding(0, overLayTransparentGap, 0, 0);

        // Kept so reset can bring back what the form opened with.
        initialTitle = title;
        initialDescription = description;
        initialScreenshot = screenshot;

        final int margin = (int) DisplayUtils.dpToPx(activity, 10);

        header = new FeedbackHeaderView(activity, strings, theme, listener);
        addView(header);

        final ScrollView scrollView = new ScrollView(activity);
        scrollView.setBackgroundColor(theme.getBackgroundColor());
        final LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(margin, margin, margin, margin);
        scrollView.addView(form);
        // The scroll view takes the rest of the height, so the form scrolls while the header stays
        // in place.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (isTitleEnabled) {
            titleField = createField(activity, theme, strings.localize("Title"), title);
            form.addView(titleField);
        } else {
            // Null when disabled; reset, clear and getTitle check for it.
            titleField = null;
        }

        if (isDescriptionEnabled) {
            descriptionField = createField(activity, theme, strings.localize("Please enter feedback"), description);
            // The multi-line flag lets Enter add a new line instead of ending the input.
            descriptionField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            descriptionField.setMinLines(4);
            descriptionField.setGravity(Gravity.TOP | Gravity.START);
            form.addView(descriptionField);
        } else {
            descriptionField = null;
        }

        // Null tags add no rows. Rows follow the map's iteration order, and each tag key serves as
        // field name, label and hint.
        if (tags != null) {
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                addFieldRow(activity, form, theme, tag.getKey(), tag.getKey(), tag.getValue());
            }
        }
        // The email row is always last and starts empty. A tag named "email" gets the email text
        // in getFields but keeps the tag's position.
        addFieldRow(activity, form, theme, EMAIL_KEY, strings.localize("Your email"), null);

        thumbnailRow = new LinearLayout(activity);
        thumbnailRow.setOrientation(LinearLayout.VERTICAL);
        thumbnailRow.setGravity(Gravity.CENTER_HORIZONTAL);
        thumbnailRow.setPadding(0, margin, 0, margin);
        thumbnail = new ImageView(activity);
        thumbnail.setAdjustViewBounds(true);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The height is fixed at 150dp; with adjustViewBounds the width follows the bitmap's
        // aspect ratio.
        thumbnailRow.addView(thumbnail, new LayoutParams(LayoutParams.WRAP_CONTENT, (int) DisplayUtils.dpToPx(activity, 150)));
        final TextView caption = new TextView(activity);
        caption.setText(strings.localize("Edit/Remove screenshot"));
        caption.setTextColor(theme.getTitleColor());
        caption.setGravity(Gravity.CENTER_HORIZONTAL);
        thumbnailRow.addView(caption);
        // The listener sits on the whole row, so a tap on the caption opens the board too.
        thumbnailRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScreenshotClicked();
            }
        });
        form.addView(thumbnailRow);
        // Runs after the row exists, so a null screenshot hides it from the start.
        setScreenshot(screenshot);
    }

    private EditText createField(final Activity activity, final Theme theme, final String hint, final String text) {
        final EditText field = new EditText(activity);
        field.setHint(hint);
        field.setHintTextColor(theme.getHintColor());
        field.setTextColor(theme.getTextColor());
        field.setText(text);
        return field;
    }

    private void addFieldRow(final Activity activity, final LinearLayout form, final Theme theme, final String key, final String label, final String value) {
        final TextViewPair row = new TextViewPair();
        final TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextColor(theme.getSubtitleColor());
        row.setFirst(labelView);
        row.setSecond(createField(activity, theme, label, value));
        form.addView(row.getFirst());
        form.addView(row.getSecond());
        fieldKeys.add(key);
        fieldRows.add(row);
        // A null value is stored too; reset then leaves that field empty.
        initialValues.add(value);
    }

    /**
     * Lays the form out again, e.g. after a rotation.
     */
    public void refresh() {
        invalidate();
        requestLayout();
    }

    /**
     * Shows the given screenshot in the thumbnail; null hides the thumbnail.
     */
    public void setScreenshot(final Bitmap screenshot) {
        thumbnail.setImageBitmap(screenshot);
        thumbnailRow.setVisibility(screenshot == null ? GONE : VISIBLE);
    }

    /**
     * Restores the initial texts and screenshot, and arms the send button again.
     */
    public void reset() {
        if (titleField != null) {
            titleField.setText(initialTitle);
        }
        if (descriptionField != null) {
            descriptionField.setText(initialDescription);
        }
        for (int i = 0; i < fieldRows.size(); i++) {
            fieldRows.get(i).getSecond().setText(initialValues.get(i));
        }
        // Brings back the construction-time screenshot even if it was removed or replaced since.
        setScreenshot(initialScreenshot);
        header.enableSend();
    }

    /**
     * Empties the title, the description and every field.
     */
    public void clear() {
        // The screenshot and the send button are left as they are.
        if (titleField != null) {
            titleField.setText("");
        }
        if (descriptionField != null) {
            descriptionField.setText("");
        }
        for (TextViewPair row : fieldRows) {
            row.getSecond().setText("");
        }
    }

    /**
     * Field name to current text, in display order; the email row is keyed "email".
     */
    public Map<String, String> getFields() {
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 0; i < fieldRows.size(); i++) {
            // An empty field yields an empty string.
            fields.put(fieldKeys.get(i), fieldRows.get(i).getSecond().getText().toString());
        }
        return fields;
    }

    /**
     * The description text, or null when the field is disabled.
     */
    public String getDescription() {
        return descriptionField == null ? null : descriptionField.getText().toString();
    }

    /**
     * The title text, or null when the field is disabled.
     */
    public String getTitle() {
        return titleField == null ? null : titleField.getText().toString();
    }
}
