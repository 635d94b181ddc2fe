/*
 * RecyclerView that accepts vertical nested scrolls from its children and decides, per gesture,
 * whether a child or the list itself should scroll. When a child starts a vertical nested scroll,
 * the view records that child as the target. While a target exists, each touch event goes first to
 * the children with this view's own interception turned off. The first nested-scroll report picks
 * a side. If the child consumed vertical distance, it keeps the gesture. If it left vertical
 * distance unused, the event is dispatched again with interception allowed, so the list can
 * scroll. Stopping the nested scroll clears all state.
 */
package com.elnerel.Xplorf.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.NestedScrollingParent;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public class NestedScrollRecyclerView extends RecyclerView implements NestedScrollingParent {
    /**
     * Set once the child has consumed vertical distance; later reports in the same nested scroll
     * are then ignored.
     */
    private boolean childScrolling;
    private boolean dispatching;
    /**
     * Non-null only between an accepted vertical nested scroll and its stop.
     */
    private View nestedTarget;
    /**
     * Set when the child reported vertical distance it could not use, meaning this view should
     * take the touch.
     */
    private boolean parentNeedsTouch;

    public NestedScrollRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public boolean dispatchNestedPrePerformAccessibilityAction(int i, Bundle bundle) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "ev");
        // The dispatching flag makes onInterceptTouchEvent return false, so children see the event
        // before this view can claim it.
        boolean z = this.nestedTarget != null;
        if (z) {
            this.dispatching = true;
        }
        boolean zDispatchTouchEvent = super.dispatchTouchEvent(motionEvent);
        if (z) {
            this.dispatching = false;
            if (zDispatchTouchEvent && !this.parentNeedsTouch) {
                return zDispatchTouchEvent;
            }
            // Dispatches the same event a second time, now with interception possible. This
            // happens when no child handled the event or this view needs the touch.
            return super.dispatchTouchEvent(motionEvent);
        }
        return zDispatchTouchEvent;
    }

    @Override
    public int getNestedScrollAxes() {
        // 2 is the vertical axis flag, reported only while a target is active.
        return this.nestedTarget != null ? 2 : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        return !this.dispatching && super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onNestedFling(View view, float f, float f2, boolean z) {
        Intrinsics.checkNotNullParameter(view, "target");
        return false;
    }

    @Override
    public boolean onNestedPreFling(View view, float f, float f2) {
        Intrinsics.checkNotNullParameter(view, "target");
        return false;
    }

    @Override
    public boolean onNestedPrePerformAccessibilityAction(View view, int i, Bundle bundle) {
        return false;
    }

    @Override
    public void onNestedPreScroll(View view, int i, int i2, int[] iArr) {
        Intrinsics.checkNotNullParameter(view, "target");
        Intrinsics.checkNotNullParameter(iArr, "consumed");
    }

    @Override
    public void onNestedScroll(View view, int i, int i2, int i3, int i4) {
        Intrinsics.checkNotNullParameter(view, "target");
        // Only the first report with movement decides. Once childScrolling is set, the child keeps
        // the gesture until the nested scroll stops.
        if (view == this.nestedTarget && !this.childScrolling) {
            if (i2 != 0) {
                this.childScrolling = true;
                this.parentNeedsTouch = false;
            } else if (i4 != 0) {
                this.parentNeedsTouch = true;
                ViewParent parent = view.getParent();
                if (parent != null) {
                    // Lets the target's parent intercept again, undoing any earlier disallow
                    // request made by the child.
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
    }

    @Override
    public void onNestedScrollAccepted(View view, View view2, int i) {
        Intrinsics.checkNotNullParameter(view, "child");
        Intrinsics.checkNotNullParameter(view2, "target");
        // Only vertical scrolls are recorded, and each one starts with fresh flags.
        if ((i & 2) != 0) {
            this.nestedTarget = view2;
            this.childScrolling = false;
            this.parentNeedsTouch = false;
        }
    }

    @Override
    public boolean onStartNestedScroll(View view, View view2, int i) {
        Intrinsics.checkNotNullParameter(view, "child");
        Intrinsics.checkNotNullParameter(view2, "target");
        // Accepts a nested scroll only when it includes the vertical axis.
        return (i & 2) != 0;
    }

    @Override
    public void onStopNestedScroll(View view) {
        Intrinsics.checkNotNullParameter(view, "child");
        this.nestedTarget = null;
        this.childScrolling = false;
        this.parentNeedsTouch = false;
    }
}
