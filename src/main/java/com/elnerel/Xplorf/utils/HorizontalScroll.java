/*
 * Turns a horizontal drag toward the other browser pane into a pane swap, while ordinary scrolling
 * and taps still reach the children. dispatchTouchEvent records the raw down point, then on each
 * move measures dx toward the other pane. Past a fifth of dragDist it cancels the children's
 * gesture and shows a floating arrow popup that follows the finger, and at dragDist it calls
 * switchPanes. Children can opt out for a gesture through requestDisallowInterceptTouchEvent or
 * onChildTouchDown. setBrowser must be called before any drag, since the direction and the popup's
 * inflater come from the browser.
 */
package com.elnerel.Xplorf.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class HorizontalScroll extends HorizontalScrollView {
	/**
	 * Full drag distance needed for a swap; 0 in the layout editor, so no resource lookup happens
	 * there.
	 */
	private final int dragDist = isInEditMode() ? 0 : getResources().getDimensionPixelSize(R.dimen.pane_swap_drag_dist);
	private final Lazy<DragIconView> dragIconLazy;
	public Browser browser;
	/**
	 * While true, dispatchTouchEvent stops passing events to children; only ACTION_UP or
	 * ACTION_CANCEL clears it.
	 */
	private boolean dragging;
	private boolean disallowIntercept;
	/**
	 * Raw screen coordinates of the down point; a negative touchX means move events are ignored
	 * until the next down.
	 */
	private int touchX, touchY;
	private DragPopup dragPopup;

	public HorizontalScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragIconLazy = LazyKt.lazy(new Function0<DragIconView>() {
			@Override
			public final DragIconView invoke() {
				View v = getBrowser().getLayoutInflater().inflate(R.layout.pane_swap_drag, null);
				return new DragIconView(v);
			}
		});
	}

	/**
	 * Called by a nested child on touch down; suspends pane-swap drag handling for the current gesture
	 */
	public final void onChildTouchDown() {
		hideDragPopup();
		// A negative touchX keeps later moves from being tracked, even after dispatchTouchEvent
		// clears disallowIntercept on the next event.
		touchX = -1;
		disallowIntercept = true;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		// Remembered so dispatchTouchEvent can see whether a child asked during the current
		// dispatch; it is cleared before each dispatch.
		this.disallowIntercept = disallowIntercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Never intercepts: swap detection happens in dispatchTouchEvent, so children always
		// receive the down event.
		return false;
	}

	// Prevent screen scrolling
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}

	private void hideDragPopup() {
		DragPopup p = dragPopup;
		if (p != null) p.dismiss();
		dragPopup = null;
	}

	public final void resetTouch() {
		hideDragPopup();
		// Any negative value disables move tracking until the next down.
		touchX = -10000;
	}

	private DragIconView getDragIcon() {
		return dragIconLazy.getValue();
	}

	private void showDragPopup(int dir) {
		if (dragPopup != null) return;
		DragPopup d = new DragPopup(getDragIcon(), dir);
		d.showAtLocation(getBrowser().rootLayout(), 0, 0, 0);
		dragPopup = d;
	}

	private void moveDragPopup(MotionEvent event) {
		int x = (int) event.getRawX();
		// Keeps the popup within dragDist of the down point; e.g. touchX 300, dragDist 100 and raw
		// x 450 give 400.
		x = x < touchX ? Math.max(x, touchX - dragDist) : Math.min(x, touchX + dragDist);
		DragPopup dp = dragPopup;
		if (dp != null) dp.updatePosition(x, touchY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Cleared first so only a request made during this event's child dispatch counts.
		disallowIntercept = false;
		boolean result = dragging || super.dispatchTouchEvent(ev);
		if (!disallowIntercept) {
			// -1 or 1, direction towards the other pane
			int dir = getBrowser().getPaneManager().getActiveIndex() * 2 - 1;
			float x = ev.getRawX();
			float y = ev.getRawY();
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchX = (int) x;
					touchY = (int) y;
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchX >= 0) {
						int dx = ((int) x) - touchX;
						// Only movement toward the other pane counts; e.g. with dragDist 100 and
						// dir 1, dx 20 shows the popup and dx 100 swaps the panes.
						if (dx * dir > 0) {
							if (Math.abs(dx) >= dragDist) {
								hideDragPopup();
								dragging = true;
								browser.switchPanes();
								// dragging stays true, so children get nothing more until the
								// finger lifts.
								touchX = -1;
								return result;
							}
							if (dragPopup == null && Math.abs(dx) >= (dragDist / 5)) {
								showDragPopup(dir);
								// A synthetic cancel makes children drop the gesture they started,
								// since they get no further events while dragging.
								super.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
								dragging = true;
								result = true;
							}
							if (dragPopup != null)
								moveDragPopup(ev);
						} else
							hideDragPopup();

						int dy = Math.abs(((int)y) - touchY);
						// A vertical move of a fifth of dragDist before the popup appears abandons
						// the swap for this gesture.
						if (dragPopup == null && dy >= dragDist / 5) {
							touchX = -1;
							break;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					hideDragPopup();
					dragging = false;
					break;
			}
		}

		return result;
	}

	private static final class DragIconView {
		private final View rootView;
		private final View iconView;
		private final View titleView;
		private final View leftView;
		private final View rightView;
		private final int width;
		private final int height;

		public DragIconView(View v) {
			rootView = v;
			iconView = CommonUtilsKt.findView(v, R.id.icon);
			titleView = CommonUtilsKt.findView(v, R.id.title);
			leftView = CommonUtilsKt.findView(v, R.id.left);
			rightView = CommonUtilsKt.findView(v, R.id.right);
			iconView.setAlpha(0.5f);
			titleView.setAlpha(0.5f);
			// Measuring with spec 0, which is UNSPECIFIED, gives the layout's natural size for the
			// popup.
			v.measure(0, 0);
			width = v.getMeasuredWidth();
			height = v.getMeasuredHeight();
		}

		public final void setDirection(int dir) {
			CommonUtilsKt.setVisibleNotGone(leftView, dir != 1);
			CommonUtilsKt.setVisibleNotGone(rightView, dir == 1);
		}

		public final int getHeight() {
			return height;
		}

		public final View getRootView() {
			return rootView;
		}

		public final int getWidth() {
			return width;
		}
	}

	private static final class DragPopup extends PopupWindow {
		private final DragIconView icon;

		public DragPopup(DragIconView d, int dir) {
			super(d.getRootView());
			icon = d;
			setWidth(d.getWidth());
			setHeight(d.getHeight());
			setFocusable(false);
			d.setDirection(dir);
		}

		public final void updatePosition(int x, int y) {
			// Centres the popup horizontally on x and places it two icon heights above y; -1 keeps
			// the current width and height.
			update(x - (icon.getWidth() / 2), y - (icon.getHeight() * 2), -1, -1);
		}
	}

	public final Browser getBrowser() {
		Browser browser = this.browser;
		// Throws if setBrowser has not been called.
		if (browser == null)
			Intrinsics.throwUninitializedPropertyAccessException("browser");
		return browser;
	}

	public final void setBrowser(Browser browser) {
		this.browser = browser;
	}
}
