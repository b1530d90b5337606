package com.lanviza.modules.capture;

import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.lanviza.AppConstants;
import com.lanviza.utils.views.DisplayUtils;

import java.util.HashSet;
import java.util.Set;

public class HiddenViewRegistry {

    public static final String HIDDEN_TAG = "_tfhidden";

    private int hiddenCount = 0;
    private Set<String> escapedTexts = new HashSet<String>();
    private Set<Integer> hiddenIds = new HashSet<Integer>();

    /**
     * A view with no ID is given a generated one so it can be tracked by ID. Returns true only
     * when the ID was newly added.
     */
    public boolean hide(View view) {
        if (view == null) {
            Log.d(AppConstants.TAG, "View is null. Cannot hide null views.");
            return false;
        }

        if (view.getId() == View.NO_ID) {
            view.setId(DisplayUtils.generateViewId());
        }

        return addId(view.getId());
    }

    public boolean isHidden(View view) {
        return hiddenIds.contains(view.getId());
    }

    public boolean shouldBeHidden(View view) {
        if (hiddenIds.contains(view.getId())) {
            return true;
        }

        if (HIDDEN_TAG.equals(view.getTag())) {
            return true;
        }

        // Password text fields are always hidden
        if (view instanceof EditText) {
            if (isPasswordInputType(((EditText) view).getInputType())) {
                return true;
            }
        }

        // Check for any parents that may be hidden, and if so, hide this one too
        Set<ViewParent> seen = new HashSet<ViewParent>(16);
        ViewParent parent = view.getParent();

        while (parent != null) {
            seen.add(parent);

            if (parent instanceof View) {
                View parentView = ((View) parent);
                if (hiddenIds.contains(parentView.getId())) {
                    return true;
                }
            }

            parent = parent.getParent();

            if (seen.contains(parent)) {
                break;
            }
        }

        return false;
    }

    /**
     * True for the text, visible, web and numeric password kinds. Only the class and variation
     * fields are compared, so other flags such as multi-line do not affect the test.
     */
    static boolean isPasswordInputType(int inputType) {
        int kind = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return kind == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || kind == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || kind == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || kind == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Returns the live set, so changes made by callers change this registry.
     */
    public Set<Integer> getHiddenIds() {
        return hiddenIds;
    }

    /**
     * hiddenCount grows only for new IDs. A duplicate returns false and leaves the count
     * unchanged.
     */
    public boolean addId(Integer id) {
        int sizeBefore = hiddenIds.size();
        hiddenIds.add(id);
        if (hiddenIds.size() != sizeBefore) {
            ++hiddenCount;
            return true;
        }
        return false;
    }

    public void addEscapedText(String text) {
        // Each quote gains one backslash in front, so it stays inside a single-quoted JS string:
        // a'b becomes a\'b.
        text = text.replace("'", "\\'");
        escapedTexts.add(text);
    }

    /**
     * Returns a copy, so callers cannot change the stored texts.
     */
    public Set<String> getEscapedTexts() {
        Set<String> escapedTexts = new HashSet<String>();

        for (String text : this.escapedTexts) {
            escapedTexts.add(text);
        }

        return escapedTexts;
    }

    public int getHiddenCount() {
        return hiddenCount;
    }

    public boolean hasNoHiddenIds() {
        return hiddenIds.isEmpty();
    }
}
