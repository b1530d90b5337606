package com.lanviza.e.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanviza.util.platform.ScreenUtils;

import java.lang.ref.WeakReference;

/**
 * A frame whose handle drags the target and snaps it to a third of the parent on release. The
 * target is the content, or the handle when no content is set.
 */
public class DraggableView extends FrameLayout {

	/**
	 * Resolved lazily from the target and held weakly, so a closed window can be collected.
	 */
	private WeakReference<Window> windowRef = new WeakReference<>(null);
	private int lastX = 0;
	private int lastY = 0;
	private static final long DRAG_DELAY_MS = 200;

	private View content;
	private ImageView handle;

	public DraggableView(Context context) {
        super(context);
        setupTouch(context);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouch(context);
    }

    public DraggableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		setupTouch(context);
    }

	/**
	 * Looks the window up again only when it was never found or has since been collected.
	 */
	private void ensureWindowRef() {
		final View target = getTarget();
		if (windowRef.get() == null) {
			windowRef = new WeakReference<Window>(ScreenUtils.findWindow(target, true));
		}
	}

	private void setupTouch(Context context) {
		setClickable(false);

		// handle view that receives the drag touches
		handle = new ImageView(context);
		handle.setDrawingCacheEnabled(false);
		handle.setOnTouchListener(new OnTouchListener() {
			private boolean pressed = false;
			private long downTime = 0;
			private int offsetX = 0;
			private int offsetY = 0;
			private int[] position = new int[2];

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
				ensureWindowRef();

				final int x = (int) event.getRawX();
				final int y = (int) event.getRawY();

	            final View target = getTarget();
	            
                // Position is built from the offset taken at ACTION_DOWN, so the target keeps the
                // same grab point under the finger.
                if (pressed && event.getAction() != MotionEvent.ACTION_UP) {
	            	position[0] = offsetX + x;
	            	position[1] = offsetY + y;
	            }
	            
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
					final Window w = windowRef.get();
	                if (target.getParent() instanceof View) {
		            	// Offset from the touch point to the target's position in parent
		            	// coordinates.
		            	offsetX = (int) target.getX() - x; 
		            	offsetY = (int) target.getY() - y;

					} else if (w != null) {
						WindowManager.LayoutParams layoutParams = w.getAttributes();
						offsetX = layoutParams.x - x;
						offsetY = layoutParams.y - y;

					} else {
                        // With neither a parent view nor a window, raw screen coordinates are used
                        // directly.
                        offsetX = -x;
                        offsetY = -y;
					}

	            	// Resets to 0,0 so no position from the previous drag is reused.
	            	position = new int[2];
	            	// A release without a drag snaps from where the target is now.
	            	lastX = offsetX + x;
	            	lastY = offsetY + y;

					pressed = true;
                	downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
	               	// allow a delay for dragging
	                DraggableView.this.post(new Runnable() {
						@Override
						public void run() {
							pressed = false;
						}
					});

	                snapToEdge(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                	// Moves within 200 ms of the press are ignored, so a quick tap does not shift
                	// the target.
                	if (pressed && downTime > 0 && System.currentTimeMillis() - downTime > DRAG_DELAY_MS) {
                		// drag only once the press delay has passed
                		moveTo(position[0], position[1]);
                	}
                	
	                break;
                default:
                	break;
                }

                // Takes the press, so the moves and the release that follow reach the handle;
                // after it, consumes the event only once a drag has started.
                return event.getAction() == MotionEvent.ACTION_DOWN
                		|| pressed && downTime > 0 && System.currentTimeMillis() - downTime > DRAG_DELAY_MS;
	        }
	    });
		
		addView(handle);
	}

    private void moveTo(int x, int y) {
    	final View target = getTarget();

        if (target.getParent() instanceof View) {
			target.setX(x);
			target.setY(y);

		} else {
			final Window w = windowRef.get();
			if (w != null) {
				WindowManager.LayoutParams layoutParams = w.getAttributes();
				layoutParams.x = x;
				layoutParams.y = y;
				w.setAttributes(layoutParams);
			}
		}
		
		lastX = x;
		lastY = y;
	}

    /**
     * Snaps the target to the left, center or right third horizontally and
     * the top, center or bottom third vertically.
     * When forced it goes to the horizontal center and the bottom.
     */
    public void snapToEdge(boolean force) {
		ensureWindowRef();

        final View target = getTarget();
        final ViewParent parentView = target.getParent();
        final Window win = windowRef.get();

		Runnable runnableMover = new Runnable() {

			@Override
			public void run() {

				final int targetWidth = target.getMeasuredWidth();
				final int targetHeight = target.getMeasuredHeight();
				int cw = 0;
				int ch = 0;
				int ox = 0;
				int oy = 0;

				if (parentView instanceof View) {
					final View p = (View) parentView;
					cw = p.getMeasuredWidth();
					ch = p.getMeasuredHeight();

					// Snap points are shifted by half the target size, so at an edge half the
					// target extends past the parent.
					ox = -(targetWidth / 2);
					oy = -(targetHeight / 2);

				} else if (win != null) {
					DisplayMetrics metrics = DraggableView.this.getContext().getResources().getDisplayMetrics();

					cw = metrics.widthPixels;
					ch = metrics.heightPixels;

					// Window positions are offset by half the display, treating 0,0 as the display
					// centre.
					ox = -(cw / 2);
					oy = -(ch / 2);
				}

				final int x1 = cw / 3;
				final int x2 = x1 * 2;

				final int y1 = ch / 3;
				final int y2 = y1 * 2;

				// Example: a 900-pixel parent and a 100-pixel target give ox = -50. lastX below
				// 250 snaps to -50, below 550 snaps to 400, and anything else snaps to 850.
				// Forcing skips the left case.
				if (!force && lastX < ox + x1) {
					lastX = ox;

				} else if (force || lastX < ox + x2) {
					lastX = ox + cw / 2;

				} else {
					lastX = ox + cw;
				}

				// Forcing skips the top and centre cases, so a forced snap always lands at the
				// bottom.
				if (!force && lastY < oy + y1) {
					lastY = oy;

				} else if (!force && lastY < oy + y2) {
					lastY = oy + ch / 2;

				} else {
					lastY = oy + ch;
				}

				moveTo(lastX, lastY);
			}
		};

		runnableMover.run();
		if (!(parentView instanceof View)) {
			// if on overlay - run again for re-position backup
			post(runnableMover);
		}
    }

    public <T extends View> T getTarget() {

		// Unchecked cast: the caller's type must match the content, or the handle when no content
		// is set.
		return content == null ? (T)handle : (T)content;
    }
    
    public void setContent(View view) {
    	content = view;
    }
}
