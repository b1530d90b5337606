package com.lanviza.utils.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.modules.capture.HiddenViewRegistry;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Static helpers over view hierarchies: search, geometry, view trees, rects, touch targets and the
 * labels of interaction events.
 */
public class DisplayUtils {

	/**
	 * Tried in order and the first class that loads wins, so androidx is preferred over the
	 * support library.
	 */
	private static final String[] RECYCLER_VIEW_CLASS_NAMES = {
			"androidx.recyclerview.widget.RecyclerView",
			"android.support.v7.widget.RecyclerView"
	};

	// search

	/**
	 * Every view of the given type in the subtree, the root included, in depth-first order.
	 */
	public static <T> List<T> findViewsOfType(View root, Class<T> type) {
		List<T> result = new ArrayList<T>();
		// A null root gives an empty list.
		collectOfType(root, type, result);
		return result;
	}

	/**
	 * Each parent is added before its children, which gives pre-order.
	 */
	private static <T> void collectOfType(View view, Class<T> type, List<T> result) {
		if (view == null) {
			return;
		}
		if (type.isInstance(view)) {
			result.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectOfType(group.getChildAt(i), type, result);
			}
		}
	}

	/**
	 * Every view in the subtree, the root included, whose id is the given one.
	 */
	public static List<View> findViewsById(View root, int id) {
		List<View> result = new ArrayList<View>();
		// Walks the whole subtree, unlike View.findViewById, which returns the first match.
		for (View view : findViewsOfType(root, View.class)) {
			if (view.getId() == id) {
				result.add(view);
			}
		}
		return result;
	}

	/**
	 * Position of the view among its parent's children, or -1 without a parent group.
	 */
	public static int indexInParent(View view) {
		ViewParent parent = view.getParent();
		// Also -1 when the parent group no longer holds the view, since indexOfChild finds
		// nothing.
		return parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(view) : -1;
	}

	/**
	 * Number of view ancestors above the view.
	 */
	public static int getDepth(View view) {
		int depth = 0;
		ViewParent parent = view.getParent();
		// Stops at the first parent that is not a View, so a root view has depth 0.
		while (parent instanceof View) {
			depth++;
			parent = parent.getParent();
		}
		return depth;
	}

	/**
	 * The androidx or support RecyclerView class, or null when the app has neither.
	 */
	public static Class<? extends View> findRecyclerViewClass() {
		for (String name : RECYCLER_VIEW_CLASS_NAMES) {
			try {
				// ClassNotFoundException, a linkage error or a ClassCastException from asSubclass
				// all move on to the next name.
				return Class.forName(name).asSubclass(View.class);
			} catch (Throwable t) {
				// not in the app
			}
		}
		return null;
	}

	public static boolean isRecyclerView(View view) {
		Class<? extends View> recyclerViewClass = findRecyclerViewClass();
		return recyclerViewClass != null && recyclerViewClass.isInstance(view);
	}

	// geometry

	/**
	 * The roots that are shown and have a size.
	 */
	public static List<View> toViewList(View[] roots) {
		List<View> views = new ArrayList<View>();
		for (View root : roots) {
			// Null roots and roots with zero width or height are skipped, so sizes computed from
			// the list ignore them.
			if (root != null && isShownOnScreen(root)) {
				views.add(root);
			}
		}
		return views;
	}

	/**
	 * Width of a canvas that holds every view at its screen position.
	 */
	public static int computeWidth(List<View> views) {
		int width = 0;
		for (View view : views) {
			// Uses the right edge, not the width. A view at x 100 with width 300 needs a 400-wide
			// canvas.
			width = Math.max(width, getAbsoluteRect(view).right);
		}
		return width;
	}

	/**
	 * Height of a canvas that holds every view at its screen position.
	 */
	public static int computeHeight(List<View> views) {
		int height = 0;
		for (View view : views) {
			height = Math.max(height, getAbsoluteRect(view).bottom);
		}
		return height;
	}

	/**
	 * Number of views of the type in the subtrees of the views, counting stops at max.
	 */
	public static int countOfType(List<View> views, Class<?> type, int max) {
		int count = 0;
		for (View view : views) {
			count += findViewsOfType(view, type).size();
			// Returns max once it is reached, skipping the remaining views. For example, max 10
			// with counts 6 and 7 gives 10.
			if (count >= max) {
				return max;
			}
		}
		return count;
	}

	/**
	 * Screen bounds of the root and of every view under it, skipping views that are not visible
	 * together with their subtrees.
	 */
	public static List<ViewBounds> getViewBounds(View root) {
		List<ViewBounds> result = new ArrayList<ViewBounds>();
		collectBounds(root, result);
		return result;
	}

	private static void collectBounds(View view, List<ViewBounds> result) {
		// INVISIBLE and GONE both skip the view with its whole subtree. A hidden root gives an
		// empty list.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		result.add(new ViewBounds(getAbsoluteRect(view)));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectBounds(group.getChildAt(i), result);
			}
		}
	}

	/**
	 * The view tree of the roots: {width, height, children:[node]}, each node holding class,
	 * id (when it has a resource name), x, y, w, h (screen pixels), visibility, hidden (the
	 * registry hides it or an ancestor) and children. Class names of views drawn in a software
	 * layer go into layers. Null when the tree cannot be built.
	 */
	public static ViewNode buildTree(List<View> views, HiddenViewRegistry registry, int width, int height, Set<String> layers) {
		try {
			ViewNode root = new ViewNode();
			root.put("width", width);
			root.put("height", height);
			JSONArray children = new JSONArray();
			for (View view : views) {
				// Roots start with no hidden ancestor, so a root's hidden flag comes only from the
				// registry.
				children.put(buildNode(view, registry, false, layers));
			}
			root.put("children", children);
			return root;
		} catch (JSONException e) {
			return null;
		}
	}

	private static ViewNode buildNode(View view, HiddenViewRegistry registry, boolean parentHidden, Set<String> layers) throws JSONException {
		ViewNode node = new ViewNode();
		Rect rect = getAbsoluteRect(view);
		// Hiding is inherited. Once a view is hidden, its subtree is marked hidden without asking
		// the registry.
		boolean hidden = parentHidden || registry.shouldBeHidden(view);
		String id = getViewId(view);

		node.put("class", view.getClass().getName());
		// Views with no id, or an id without a resource name, get no "id" key at all.
		if (id.length() > 0) {
			node.put("id", id);
		}
		node.put("x", rect.left);
		node.put("y", rect.top);
		node.put("w", rect.width());
		node.put("h", rect.height());
		// The raw View constant: 0 visible, 4 invisible, 8 gone.
		node.put("visibility", view.getVisibility());
		node.put("hidden", hidden);

		// Hidden views count too. The set is shared by all roots, so repeated class names
		// collapse.
		if (view.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
			layers.add(view.getClass().getName());
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			JSONArray children = new JSONArray();
			for (int i = 0; i < group.getChildCount(); i++) {
				children.put(buildNode(group.getChildAt(i), registry, hidden, layers));
			}
			node.put("children", children);
		}
		return node;
	}

	// rects

	/**
	 * Bounds relative to the view's window.
	 */
	public static Rect getWindowRect(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Uses the laid-out width and height, so scale and rotation are not reflected.
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	/**
	 * Bounds on the screen.
	 */
	public static Rect getAbsoluteRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	/**
	 * The visible part of the view on the screen after clipping by its parents; empty when none.
	 */
	public static Rect getClippedRect(View view) {
		Rect rect = new Rect();
		// Cleared when false, so callers see an empty rect rather than whatever was written into
		// it.
		if (!view.getGlobalVisibleRect(rect)) {
			rect.setEmpty();
		}
		return rect;
	}

	/**
	 * The view and its ancestors are visible, it is attached, and it has a size.
	 */
	public static boolean isShownOnScreen(View view) {
		// isShown covers attachment and ancestor visibility. The size check drops views not laid
		// out yet.
		return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
	}

	public static String describeView(View view) {
		return view.getClass().getName() + "{id=" + getViewId(view) + "}";
	}

	public static Object getPositionInfo(View view) {
		return "window: " + getWindowRect(view) + ", screen: " + getAbsoluteRect(view) + ", clipped: " + getClippedRect(view);
	}

	/**
	 * True when the two arrays hold the same rects, both null included: the host's masks did not
	 * move during the copy, so the frame can be kept.
	 */
	public static boolean sameRects(Rect[] before, Rect[] after) {
		// Compares element by element with Rect.equals. Arrays of different lengths differ.
		return Arrays.equals(before, after);
	}

	// touch

	/**
	 * The deepest visible view under the screen point, topmost child first; null when the point
	 * is outside the root.
	 */
	public static View findViewAt(View root, int rawX, int rawY) {
		// Tests the laid-out screen rect, so transforms and clipping by parents are ignored.
		if (root == null || root.getVisibility() != View.VISIBLE || !getAbsoluteRect(root).contains(rawX, rawY)) {
			return null;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// The last child draws on top, so it is tested first.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View hit = findViewAt(group.getChildAt(i), rawX, rawY);
				if (hit != null) {
					return hit;
				}
			}
		}
		// No child contains the point, so the group itself is the target.
		return root;
	}

	/**
	 * The view itself or its nearest ancestor that scrolls; null when there is none.
	 */
	public static View findScrollableParent(View view) {
		View current = view;
		while (current != null) {
			if (isScrollable(current)) {
				return current;
			}
			ViewParent parent = current.getParent();
			current = parent instanceof View ? (View) parent : null;
		}
		return null;
	}

	private static boolean isScrollable(View view) {
		// The type checks catch scrollers that are at rest with nothing to scroll. The canScroll
		// checks catch any other view with room in either direction.
		return view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
				|| isRecyclerView(view)
				|| view.canScrollVertically(1) || view.canScrollVertically(-1)
				|| view.canScrollHorizontally(1) || view.canScrollHorizontally(-1);
	}

	// labels

	/**
	 * Resource entry name of the view's id, or "" when it has none.
	 */
	public static String getViewId(View view) {
		// Ids made by generateViewId have no resource name and end in the catch below.
		if (view.getId() == View.NO_ID) {
			return "";
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}

	/**
	 * Text of a TextView, else "".
	 */
	public static String getText(View view) {
		CharSequence text = null;
		if (view instanceof TextView) {
			text = ((TextView) view).getText();
		}
		return text != null ? text.toString() : "";
	}

	public static String getGroupText(ViewGroup group) {
		return collectText(group, true, group);
	}

	public static String getContentDescription(View view) {
		CharSequence description = view.getContentDescription();
		return description != null ? description.toString() : "";
	}

	public static String getGroupContentDescription(ViewGroup group) {
		return collectContentDescription(group, true, group);
	}

	public static String getAccessibilityClassName(View view) {
		// getAccessibilityClassName exists only from API 23, so earlier devices use the class
		// name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && view.getAccessibilityClassName() != null) {
			return view.getAccessibilityClassName().toString();
		}
		return view.getClass().getName();
	}

	public static String getViewTag(View view) {
		Object tag = view.getTag();
		return tag != null ? tag.toString() : "";
	}

	/**
	 * Adapter position of the first visible item of an AdapterView or RecyclerView; -1 when
	 * there is none.
	 */
	public static int getFirstVisibleItemIndex(View view) {
		if (view instanceof AdapterView) {
			return ((AdapterView<?>) view).getFirstVisiblePosition();
		}
		// The cast holds because RecyclerView is a ViewGroup. An empty list gives -1.
		if (isRecyclerView(view) && ((ViewGroup) view).getChildCount() > 0) {
			try {
				// Reflection is used because RecyclerView may not be in the app. RecyclerView's
				// own "no position" value is -1 as well.
				Object position = view.getClass().getMethod("getChildAdapterPosition", View.class)
						.invoke(view, ((ViewGroup) view).getChildAt(0));
				return (Integer) position;
			} catch (Throwable t) {
				// not readable
			}
		}
		return -1;
	}

	/**
	 * Path from the root view to the view, e.g. "/DecorView[1]/LinearLayout[1]/Button[2]": each
	 * step is the class name with its 1-based index among siblings of the same class. Full class
	 * names with qualified, simple names otherwise.
	 */
	public static String getXpath(View view, boolean qualified) {
		StringBuilder path = new StringBuilder();
		View current = view;
		while (current != null) {
			String name = qualified ? current.getClass().getName() : current.getClass().getSimpleName();
			int index = 1;
			ViewParent parent = current.getParent();
			if (parent instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) parent;
				// Counts earlier siblings of exactly the same class, not subclasses. With children
				// TextView, Button, TextView, the second TextView is TextView[2].
				for (int i = 0; i < group.getChildCount() && group.getChildAt(i) != current; i++) {
					if (group.getChildAt(i).getClass() == current.getClass()) {
						index++;
					}
				}
			}
			// The path is built from the view upward, so each step is prepended.
			path.insert(0, "/" + name + "[" + index + "]");
			// Ends at the root view, whose parent is not a View.
			current = parent instanceof View ? (View) parent : null;
		}
		return path.toString();
	}

	/**
	 * Texts (as {@link #getText}) in the group's subtree, in order, joined by spaces. With
	 * visibleOnly, views not shown or outside the container's screen bounds (e.g. scrolled out of
	 * a scrolling parent) are left out.
	 */
	public static String collectText(ViewGroup group, boolean visibleOnly, ViewGroup container) {
		StringBuilder out = new StringBuilder();
		collectLabels(group, false, visibleOnly, getAbsoluteRect(container), out);
		return out.toString();
	}

	/**
	 * Content descriptions in the group's subtree, the group's own first, as {@link #collectText}.
	 */
	public static String collectContentDescription(ViewGroup group, boolean visibleOnly, ViewGroup container) {
		StringBuilder out = new StringBuilder();
		collectLabels(group, true, visibleOnly, getAbsoluteRect(container), out);
		return out.toString();
	}

	private static void collectLabels(View view, boolean descriptions, boolean visibleOnly, Rect area, StringBuilder out) {
		// A view that fails the test is skipped with its subtree. The area is the container's
		// screen rect, fixed for the whole walk.
		if (visibleOnly && (!isShownOnScreen(view) || !Rect.intersects(area, getAbsoluteRect(view)))) {
			return;
		}
		// A view's own label comes before its children's, so a parent's text precedes its
		// children's.
		String label = descriptions ? getContentDescription(view) : getText(view);
		if (label.length() > 0) {
			if (out.length() > 0) {
				out.append(' ');
			}
			out.append(label);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectLabels(group.getChildAt(i), descriptions, visibleOnly, area, out);
			}
		}
	}

	// UI

	public static float dpToPx(Context context, float dp) {
		// For example, 16 dp at density 2.0 gives 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int generateViewId() {
		return View.generateViewId();
	}
}
