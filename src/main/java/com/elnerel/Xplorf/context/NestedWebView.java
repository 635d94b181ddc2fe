/*
 * A WebView for use inside a RecyclerView that keeps the list from taking over its gestures. When
 * a touch starts, it asks the nearest RecyclerView ancestor not to intercept, and it lifts that
 * request when the finger goes up, so drags scroll the page instead of the list. The ancestor is
 * looked up on first touch and then cached.
 */
package com.elnerel.Xplorf.context;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

public final class NestedWebView extends WebView {
    /**
     * Holds the nearest RecyclerView ancestor, or null, computed once on the first read.
     */
    private final kotlin.Lazy recyclerViewLazy;

    public NestedWebView(Context ctx, AttributeSet set) {
        super(ctx, set);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        // NONE skips locking; the value is first read from onInterceptTouchEvent.
        this.recyclerViewLazy = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new RecyclerViewFinder());
    }

    // Looks up the nearest RecyclerView among the ancestors of this view.
    private final class RecyclerViewFinder extends kotlin.jvm.internal.Lambda<RecyclerView> implements kotlin.jvm.functions.Function0<RecyclerView> {
        RecyclerViewFinder() {
            super(0);
        }

        @Override
        public final RecyclerView invoke() {
            // Starts at this view and climbs through the parents; it gives null when no ancestor
            // is a RecyclerView, and lazy caches that null as well.
            ViewParent parent = NestedWebView.this;
            do {
                parent = parent.getParent();
            } while (parent != null && !(parent instanceof RecyclerView));
            return (RecyclerView) parent;
        }
    }

    private final RecyclerView getRv() {
        return (RecyclerView) recyclerViewLazy.getValue();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ev, "ev");
        int action = ev.getAction();
        // 0 is MotionEvent.ACTION_DOWN and 1 is ACTION_UP; any other action leaves the request
        // unchanged.
        if (action == 0) {
            RecyclerView rv = getRv();
            if (rv != null) {
                rv.requestDisallowInterceptTouchEvent(true);
            }
        } else if (action == 1) {
            RecyclerView rv2 = getRv();
            if (rv2 != null) {
                rv2.requestDisallowInterceptTouchEvent(false);
            }
        }
        // The web view's own interception result is still returned, so only the RecyclerView's
        // behaviour changes.
        return super.onInterceptTouchEvent(ev);
    }
}
