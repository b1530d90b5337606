package com.lanviza.events;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.lanviza.UserInteractionKind;
import com.lanviza.e.json.SafeJsonArray;
import com.lanviza.data.json.DataMap;
import com.lanviza.util.common.JsonUtils;
import com.lanviza.util.common.StringUtils;
import com.lanviza.utils.views.DisplayUtils;
import com.lanviza.util.view.ViewGroupUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capture info about a user interaction that applies on a specific view, such as pressing, focusing or scrolling.
 *
 * @see Event
 */
public class ViewInteractionEvent extends Event {

    /**
     * These kind codes are written into the event data; the manual constructor accepts only
     * KIND_PRESS, KIND_LONG_PRESS and KIND_DOUBLE_PRESS.
     */
    private static final int KIND_0 = 0;
    private static final int KIND_PRESS = 1;
    private static final int KIND_2 = 2;

    private static final int KIND_3 = 3;
    private static final int KIND_4 = 4;
    private static final int KIND_5 = 5;

    private static final int KIND_6 = 6;
    private static final int KIND_FOCUS_LOST = 7;
    private static final int KIND_LONG_PRESS = 8;
    private static final int KIND_DOUBLE_PRESS = 9;

    private static final int KIND_FOCUS_GAINED = 10;
    private static final int KIND_SCROLL = 11;

    private static final String KIND_KEY = "kind";
    private static final String LABEL_KEY = "label";
    private static final String VIEW_ID_KEY = "viewId";
    private static final String CONTENT_DESCRIPTION_KEY = "contentDescription";
    private static final String CLASS_NAME_KEY = "className";
    private static final String ACCESSIBILITY_CLASS_NAME_KEY = "accessibilityClassName";
    private static final String VIEW_TAG_KEY = "viewTag";
    private static final String X_POSITION_KEY = "xPosition";
    private static final String Y_POSITION_KEY = "yPosition";
    private static final String IS_EDIT_TEXT_KEY = "isEditText";
    private static final String IS_ID_MISSING_KEY = "isIdMissing";
    private static final String LOCATORS_KEY = "locators";
    private static final String SCROLLABLE_PARENT_LOCATORS_KEY = "scrollableParentLocators";

    // scroll context keys
    private static final String SCROLL_KEY = "scroll";
    private static final String SCROLLS_KEY = "scrolls";
    private static final String FLING_KEY = "fling";
    private static final String FIRST_VISIBLE_ITEM_INDEX_KEY = "firstVisibleItemIndex";
    private static final String SCREEN_DENSITY_KEY = "screenDensity";
    private static final String IS_SCROLL_VIEW_KEY = "isScrollView";
    private static final String IS_LIST_VIEW_KEY = "isListView";
    private static final String IS_RECYCLER_VIEW_KEY = "isRecyclerView";

    // keys for input events
    private static final String ACCESSIBILITY_LABEL_KEY = "accessibilityLabel";
    private static final String ACCESSIBILITY_IDENTIFIER_KEY = "accessibilityIdentifier";
    private static final String SCROLLABLE_PARENT_ACCESSIBILITY_IDENTIFIER_KEY = "scrollableParentAccessibilityIdentifier";
    private static final String ACCESSIBILITY_HINT_KEY = "accessibilityHint";
    private static final String TEXT_IN_SCROLLABLE_PARENT_KEY = "textInScrollableParent";
    private static final String CONTENT_DESCRIPTION_IN_SCROLLABLE_PARENT_KEY = "contentDescriptionInScrollableParent";

    // locator keys
    private static final String LOCATOR_KIND_KEY = "kind";
    private static final String LOCATOR_VALUE_KEY = "value";
    private static final String XPATH_KEY = "xpath";

    /**
     * The default view interaction kind.
     */
    public static final int DEFAULT_KIND = KIND_0;
    /**
     * The view interaction kind of a simple press.
     */
    public static final int PRESS_KIND = KIND_PRESS;

    /**
     * Upper bound applied to the label and to every attribute value in the manual constructor.
     */
    private static final int MAX_TEXT_LENGTH = 1000;

    /**
     * Represents a press kind that can be dispatched using the {@link ViewInteractionEvent} class.
     *
     * @see ViewInteractionEvent
     */
    public enum PressKind {
        SHORT,
        LONG,
        DOUBLE;

        /**
         * Throws IllegalArgumentException for an unknown name and NullPointerException for null,
         * since it delegates to Enum.valueOf.
         */
        public static PressKind fromName(String name) {
            return PressKind.valueOf(PressKind.class, name);
        }
    }

    /**
     * Represents a focus changed kind that can be dispatched using the {@link ViewInteractionEvent} class.
     *
     * @see ViewInteractionEvent
     */
    public enum FocusChange {
        FOCUS_GAINED,
        FOCUS_LOST;

        /**
         * Throws IllegalArgumentException for an unknown name and NullPointerException for null,
         * since it delegates to Enum.valueOf.
         */
        public static FocusChange fromName(String name) {
            return FocusChange.valueOf(FocusChange.class, name);
        }
    }

    /**
     * Constructs an event that dispatches an interaction press event that will occur on the given view.
     *
     * @param view                    The view to use.
     * @param gesture                 The press gesture.
     * @param useAccessibilityApi     Should we use accessibility API or not.
     * @param includeLocators         Should we include locators or not.
     * @param relativeXCoordInViewPct The X position of the press.
     * @param relativeYCoordInViewPct The Y position of the press.
     */
    public ViewInteractionEvent(View view, PressKind gesture, boolean useAccessibilityApi, boolean includeLocators, float relativeXCoordInViewPct, float relativeYCoordInViewPct) {
        super(USER_INTERACTION_TYPE);

        // SHORT, or any value not handled in gestureKind, maps to KIND_PRESS.
        int kind = gestureKind(gesture);
        DataMap data = buildViewInfo(view, kind, useAccessibilityApi, includeLocators);
        // Type flags come from the view's runtime class, so subclasses of EditText, ScrollView and
        // ListView also count.
        data.put(IS_EDIT_TEXT_KEY, view instanceof EditText);
        data.put(IS_SCROLL_VIEW_KEY, view instanceof ScrollView);
        data.put(IS_LIST_VIEW_KEY, view instanceof ListView);
        data.put(IS_RECYCLER_VIEW_KEY, DisplayUtils.isRecyclerView(view));
        data.put(X_POSITION_KEY, relativeXCoordInViewPct);
        data.put(Y_POSITION_KEY, relativeYCoordInViewPct);
        this.setData(data);
    }

    /**
     * Builds the fields shared by every view-based constructor; callers add the type flags and any
     * position or scroll data afterwards.
     */
    private DataMap buildViewInfo(View view, int kind, boolean useAccessibilityApi, boolean includeLocators) {
        boolean isViewGroup = ViewGroupUtils.isViewGroup(view);

        // With the accessibility API the label is the view id rather than visible text, so label
        // and viewId hold the same value in that mode.
        String label = useAccessibilityApi
                ? DisplayUtils.getViewId(view)
                : isViewGroup
                    ? DisplayUtils.getGroupText((ViewGroup) view)
                    : DisplayUtils.getText(view);

        // Content description is left empty in accessibility mode.
        String contentDescription = useAccessibilityApi
                ? ""
                : isViewGroup
                    ? DisplayUtils.getGroupContentDescription((ViewGroup) view)
                    : DisplayUtils.getContentDescription(view);

        String viewId = DisplayUtils.getViewId(view);
        String className = view.getClass().getName();
        String accessibilityClassName = DisplayUtils.getAccessibilityClassName(view);

        // Tags are read only for single views outside accessibility mode; groups always send an
        // empty tag.
        String viewTag = useAccessibilityApi || isViewGroup
                ? ""
                : DisplayUtils.getViewTag(view);

        // Counts as missing when the id lookup is empty or the view has no id assigned, either one
        // being enough.
        boolean isIdMissing = TextUtils.isEmpty(viewId) || (view.getId() == View.NO_ID);

        DataMap data = new DataMap();
        // Locators are added before the other keys; a later put with the same key would replace
        // them.
        if (includeLocators) {
            addLocators(view, data);
        }
        data.put(KIND_KEY, kind);
        data.put(LABEL_KEY, label);
        data.put(VIEW_ID_KEY, viewId);
        data.put(CONTENT_DESCRIPTION_KEY, contentDescription);
        data.put(CLASS_NAME_KEY, className);
        data.put(ACCESSIBILITY_CLASS_NAME_KEY, accessibilityClassName);
        data.put(VIEW_TAG_KEY, viewTag);
        data.put(IS_ID_MISSING_KEY, isIdMissing);
        return data;
    }

    /**
     * Constructs an event that dispatches a focus changed event that will occur on the given edit text.
     *
     * @param editText            The view to use.
     * @param change              The focus change kind.
     * @param useAccessibilityApi Should we use accessibility API or not.
     * @param includeLocators     Should we include locators or not.
     */
    public ViewInteractionEvent(EditText editText, FocusChange change, boolean useAccessibilityApi, boolean includeLocators) {
        super(USER_INTERACTION_TYPE);
        int kind = focusKind(change);
        DataMap data = buildViewInfo(editText, kind, useAccessibilityApi, includeLocators);
        // The flags are fixed here because the parameter type already guarantees an EditText.
        data.put(IS_EDIT_TEXT_KEY, true);
        data.put(IS_SCROLL_VIEW_KEY, false);
        data.put(IS_LIST_VIEW_KEY, false);
        data.put(IS_RECYCLER_VIEW_KEY, false);
        this.setData(data);
    }

    /**
     * A null gesture throws NullPointerException at the switch.
     */
    private int gestureKind(PressKind gesture) {
        switch (gesture) {
            case LONG:
                return KIND_LONG_PRESS;
            case DOUBLE:
                return KIND_DOUBLE_PRESS;
        }
        return KIND_PRESS;
    }

    /**
     * Any change other than FOCUS_GAINED, that is FOCUS_LOST, maps to KIND_FOCUS_LOST.
     */
    private int focusKind(FocusChange change) {
        switch (change) {
            case FOCUS_GAINED:
                return KIND_FOCUS_GAINED;
        }
        return KIND_FOCUS_LOST;
    }

    /**
     * Represents a scroll distance that can be dispatched using the {@link ViewInteractionEvent} class.
     *
     * @see ViewInteractionEvent
     */
    public static class ScrollDistance implements JsonUtils.JsonConvertible {
        public final float distanceX;
        public final float distanceY;

        public ScrollDistance(float distanceX, float distanceY) {
            this.distanceX = distanceX;
            this.distanceY = distanceY;
        }

        @Override
        public JSONObject toJson() {
            DataMap data = new DataMap();
            data.put("distanceX", distanceX);
            data.put("distanceY", distanceY);
            return data;
        }
    }

    /**
     * Represents a fling velocity that can be dispatched using the {@link ViewInteractionEvent} class.
     *
     * @see ViewInteractionEvent
     */
    public static class FlingVelocity implements JsonUtils.JsonConvertible {
        public final float velocityX;
        public final float velocityY;

        public FlingVelocity(float velocityX, float velocityY) {
            this.velocityX = velocityX;
            this.velocityY = velocityY;
        }

        @Override
        public JSONObject toJson() {
            DataMap data = new DataMap();
            data.put("velocityX", velocityX);
            data.put("velocityY", velocityY);
            return data;
        }
    }

    /**
     * Constructs an event that dispatches a scroll event that will occur on the given view.
     *
     * @param view                The view to use.
     * @param scrollInfo          A list of the scroll distances.
     * @param fling               Fling velocity, may be null.
     * @param useAccessibilityApi Should we use accessibility API or not.
     * @param includeLocators     Should we include locators or not.
     */
    public ViewInteractionEvent(View view, List<ScrollDistance> scrollInfo, FlingVelocity fling, boolean useAccessibilityApi, boolean includeLocators) {
        super(USER_INTERACTION_TYPE);

        // Scroll events always use KIND_SCROLL whatever view is passed.
        DataMap data = buildViewInfo(view, KIND_SCROLL, useAccessibilityApi, includeLocators);
        data.put(IS_EDIT_TEXT_KEY, false);
        data.put(IS_SCROLL_VIEW_KEY, view instanceof ScrollView);
        boolean isListView = view instanceof ListView;
        data.put(IS_LIST_VIEW_KEY, isListView);
        data.put(IS_RECYCLER_VIEW_KEY, DisplayUtils.isRecyclerView(view));

        DataMap scrollData = new DataMap();
        // Each distance is serialised through its own toJson, in list order.
        scrollData.put(SCROLLS_KEY, JsonUtils.toJsonArray(scrollInfo));
        // Only one of fling data or first visible index is sent; a fling takes priority and no
        // index is recorded then.
        if (fling != null) {
            scrollData.put(FLING_KEY, fling.toJson());
        } else if (isListView) {
            scrollData.put(FIRST_VISIBLE_ITEM_INDEX_KEY, ((ListView) view).getFirstVisiblePosition());
        } else {
            int firstVisibleItemIndex = DisplayUtils.getFirstVisibleItemIndex(view);
            // -1 means no index could be found, and the key is then left out rather than sent as
            // -1.
            if (firstVisibleItemIndex != -1) {
                scrollData.put(FIRST_VISIBLE_ITEM_INDEX_KEY, firstVisibleItemIndex);
            }
        }
        // Density is sent as a string, e.g. "480", not as a number.
        scrollData.put(SCREEN_DENSITY_KEY, String.valueOf(view.getContext().getApplicationContext().getResources().getDisplayMetrics().densityDpi));
        data.put(SCROLL_KEY, scrollData);
        this.setData(data);
    }

    /**
     * Suppresses constant-condition warnings on the length checks below, as the xpath locator is
     * always added first.
     */
    @SuppressWarnings("ConstantConditions")
    private void addLocators(View view, DataMap data) {
        JSONArray locators = new SafeJsonArray();
        JSONArray scrollableParentLocators = new SafeJsonArray();

        String xpath = DisplayUtils.getXpath(view, false);
        DataMap xpathLocatorDict = new DataMap();
        xpathLocatorDict.put(LOCATOR_KIND_KEY, XPATH_KEY);
        xpathLocatorDict.put(LOCATOR_VALUE_KEY, xpath);
        locators.put(xpathLocatorDict);

        String textInScrollableParent = null;
        String contentDescriptionInScrollableParent = null;

        // When no scrollable parent is found, only the view's own xpath locator is sent and the
        // parent keys are omitted.
        View scrollableParent = DisplayUtils.findScrollableParent(view);
        if (scrollableParent != null) {
            String scrollableParentXpath = DisplayUtils.getXpath(scrollableParent, false);
            DataMap scrollableParentXpathLocatorDict = new DataMap();
            scrollableParentXpathLocatorDict.put(LOCATOR_KIND_KEY, XPATH_KEY);
            scrollableParentXpathLocatorDict.put(LOCATOR_VALUE_KEY, scrollableParentXpath);
            scrollableParentLocators.put(scrollableParentXpathLocatorDict);

            // Text and content description are gathered only when the parent is a ViewGroup;
            // otherwise only its xpath is sent.
            if (scrollableParent instanceof ViewGroup) {
                ViewGroup scrollableParentViewGroup = (ViewGroup) scrollableParent;
                textInScrollableParent = DisplayUtils.collectText(scrollableParentViewGroup, true, scrollableParentViewGroup);
                contentDescriptionInScrollableParent = DisplayUtils.collectContentDescription(scrollableParentViewGroup, true, scrollableParentViewGroup);
            }
        }

        if (locators.length() > 0) {
            data.put(LOCATORS_KEY, locators);
        }
        if (scrollableParentLocators.length() > 0) {
            data.put(SCROLLABLE_PARENT_LOCATORS_KEY, scrollableParentLocators);
        }
        // Null or empty collected text is left out rather than sent as an empty value.
        if (!TextUtils.isEmpty(textInScrollableParent)) {
            data.put(TEXT_IN_SCROLLABLE_PARENT_KEY, textInScrollableParent);
        }
        if (!TextUtils.isEmpty(contentDescriptionInScrollableParent)) {
            data.put(CONTENT_DESCRIPTION_IN_SCROLLABLE_PARENT_KEY, contentDescriptionInScrollableParent);
        }
    }

    /**
     * Manually define an interaction event directly with the label and underlying attributes. The
     * label is optional as well as any entry in the attributes map.
     *
     * @throws UnsupportedEventException if the kind is not a press, long-press or double-press.
     * @see Event
     */
    public ViewInteractionEvent(UserInteractionKind kind, String label, Map<String, String> attributes) throws UnsupportedEventException {
        super(USER_INTERACTION_TYPE);

        // Validation runs before any data is built, so a rejected kind leaves this event's data
        // unset.
        switch (kind.kind) {
            case KIND_PRESS:
            case KIND_LONG_PRESS:
            case KIND_DOUBLE_PRESS:
                break;
            default:
                throw new UnsupportedEventException("You can only add press, long-press and double-press events.");
        }
        // Here the kind is stored as a string, unlike the view-based constructors, which store it
        // as an int.
        String kindStr = Integer.valueOf(kind.kind).toString();
        // A null label becomes an empty string; a 1500 character label is cut to its first 1000
        // characters.
        String clippedLabel = (label != null) ? label.substring(0, Math.min(label.length(), MAX_TEXT_LENGTH)) : "";

        String accessibilityLabel = "";
        String className = "";
        String accessibilityIdentifier = "";
        String accessibilityHint = "";
        String scrollableParentAccessibilityIdentifier = "";
        String textInScrollableParent = "";
        // A null map leaves every attribute empty; all keys are still written so the payload
        // always has the same shape.
        if (attributes != null) {
            // Length is capped the same way as the label; absent keys go through safeSubstring and
            // not a plain substring call.
            className = StringUtils.safeSubstring(attributes.get(CLASS_NAME_KEY), 0, MAX_TEXT_LENGTH);
            accessibilityLabel = StringUtils.safeSubstring(attributes.get(ACCESSIBILITY_LABEL_KEY), 0, MAX_TEXT_LENGTH);
            accessibilityIdentifier = StringUtils.safeSubstring(attributes.get(ACCESSIBILITY_IDENTIFIER_KEY), 0, MAX_TEXT_LENGTH);
            accessibilityHint = StringUtils.safeSubstring(attributes.get(ACCESSIBILITY_HINT_KEY), 0, MAX_TEXT_LENGTH);
            scrollableParentAccessibilityIdentifier = StringUtils.safeSubstring(attributes.get(SCROLLABLE_PARENT_ACCESSIBILITY_IDENTIFIER_KEY), 0, MAX_TEXT_LENGTH);
            textInScrollableParent = StringUtils.safeSubstring(attributes.get(TEXT_IN_SCROLLABLE_PARENT_KEY), 0, MAX_TEXT_LENGTH);
        }

        DataMap data = new DataMap();
        data.put(KIND_KEY, kindStr);
        data.put(LABEL_KEY, clippedLabel);
        data.put(CLASS_NAME_KEY, className);
        data.put(ACCESSIBILITY_LABEL_KEY, accessibilityLabel);
        data.put(ACCESSIBILITY_IDENTIFIER_KEY, accessibilityIdentifier);
        data.put(ACCESSIBILITY_HINT_KEY, accessibilityHint);
        data.put(SCROLLABLE_PARENT_ACCESSIBILITY_IDENTIFIER_KEY, scrollableParentAccessibilityIdentifier);
        data.put(TEXT_IN_SCROLLABLE_PARENT_KEY, textInScrollableParent);
        this.setData(data);
    }

    public static class UnsupportedEventException extends Exception {
        public UnsupportedEventException(String detailMessage) {
            super(detailMessage);
        }
    }
}
