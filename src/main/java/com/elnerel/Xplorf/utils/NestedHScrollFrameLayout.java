/*
 * Tells the nearest enclosing HorizontalScroll when a touch starts inside this layout, so that
 * content nested here keeps its horizontal gestures instead of starting a pane swap.
 */
package com.elnerel.Xplorf.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

public final class NestedHScrollFrameLayout extends FrameLayout {
	private final Lazy<HorizontalScroll> hScrollLazy;

	public NestedHScrollFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The ancestor is found on first use by walking getParent upward, then cached; it is null
		// if there is none. NONE mode skips synchronisation, so access must stay on one thread.
		hScrollLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<HorizontalScroll>() {
			@Override
			public final HorizontalScroll invoke() {
				ViewParent p = NestedHScrollFrameLayout.this;
				do {
					p = p != null ? p.getParent() : null;
				} while(p != null && !(p instanceof HorizontalScroll));
				return (HorizontalScroll) (p instanceof HorizontalScroll ? p : null);
			}
		});
	}

	private final HorizontalScroll getHScroll() {
		return hScrollLazy.getValue();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			HorizontalScroll p = getHScroll();
			if (p != null) p.onChildTouchDown();
		}
		// Interception itself is left to FrameLayout.
		return super.onInterceptTouchEvent(ev);
	}
}
