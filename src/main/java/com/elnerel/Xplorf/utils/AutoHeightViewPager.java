/*
 * A ViewPager that sizes its height to the tallest page currently on screen. onMeasure finds the
 * children overlapping the visible scroll window and measures each with an open height. It takes
 * the tallest, caps it by a positive layout height, raises it to the minimum height and measures
 * the pager exactly. The visible set is kept in lastChildren and handed to an adapter that
 * implements ContextTabs.VisibleViewsListener. Scrolling and layout compare the current visible
 * set with lastChildren and request a new layout when it has changed.
 */
package com.elnerel.Xplorf.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnerel.Xplorf.context.ContextTabs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AutoHeightViewPager extends ViewPager {
    /**
     * Visible set from the last measure; reset to the empty list when a child is removed, so the
     * next check always differs and triggers a new layout.
     */
    private List<? extends View> lastChildren = EMPTY_CHILDREN;

    /**
     * A child counts as visible when its span, shifted by scrollX, overlaps 0..width. Example:
     * with width 1000 and scrollX 1000, a child at 1000..2000 maps to 0..1000 and counts, while
     * one at 0..1000 maps to −1000..0 and does not, because its right edge is not above 0.
     */
    private final ArrayList<View> getVisibleChildren() {
        ArrayList<View> visibleChildren = new ArrayList<>(getChildCount());
        int size = getChildCount();
        for (int idx = 0; idx < size; idx++) {
            View child = getChildAt(idx);
            int aboveRight = child.getLeft() - getScrollX();
            int belowLeft = child.getRight() - getScrollX();
            if (aboveRight < getWidth() && belowLeft > 0) {
                visibleChildren.add(child);
            }
        }
        return visibleChildren;
    }

    /**
     * Lists are compared with equals, so only a change in which children are visible, or in their
     * order, requests a layout; delayed posts the request to run after the current pass.
     */
    private final void updateLayoutHeight(boolean delayed) {
        List<View> visibleChildren = getVisibleChildren();
        if (!Intrinsics.areEqual(this.lastChildren, visibleChildren)) {
            if (delayed) {
                post(new Runnable() {
                    @Override
                    public final void run() {
                        AutoHeightViewPager.this.requestLayout();
                    }
                });
            } else {
                requestLayout();
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        this.lastChildren = EMPTY_CHILDREN;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // Defers the request only when the scroll arrives during a layout pass.
        updateLayoutHeight(isInLayout());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Always deferred, since this runs inside layout.
        updateLayoutHeight(true);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        List<Integer> sizes;
        ContextTabs.VisibleViewsListener visibleViewsListener;
        ArrayList<View> visibleChildren = getVisibleChildren();
        PagerAdapter adapter = getAdapter();
        if (!(adapter instanceof ContextTabs.VisibleViewsListener)) {
            adapter = null;
        }
        visibleViewsListener = (ContextTabs.VisibleViewsListener) adapter;
        if (visibleViewsListener != null) {
            visibleViewsListener.setVisibleViews(visibleChildren);
        }
        this.lastChildren = visibleChildren;
        Iterable<View> children = visibleChildren;
        Collection<Integer> heights = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(children, 10));
        Iterator<View> it = children.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            View child = it.next();
            // A height spec of 0 is UNSPECIFIED, so each page reports its natural height.
            child.measure(widthSpec, 0);
            heights.add(Integer.valueOf(child.getMeasuredHeight()));
        }
        sizes = (List<Integer>) heights;
        // Tallest visible page, limited by a fixed layout height if set
        Integer num = CollectionsKt.maxOrNull(sizes);
        int height = num != null ? num.intValue() : 0;
        int layoutHeight = getLayoutParams().height;
        if (layoutHeight > 0) {
            height = Math.min(layoutHeight, height);
        }
        // Example: pages of 300 and 500 with a layout height of 400 give 400; match_parent and
        // wrap_content are negative and add no cap; no visible pages give 0, which the minimum
        // height then raises.
        heightSpec = Math.max(getMinimumHeight(), height);
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.EXACTLY));
    }

    public AutoHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static final List<View> EMPTY_CHILDREN = CollectionsKt.emptyList();
}
