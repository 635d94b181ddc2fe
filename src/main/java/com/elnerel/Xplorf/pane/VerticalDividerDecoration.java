/*
 * Draws a vertical divider along the right edge of each visible child, reserving no space for it,
 * so the divider overlaps the child's right edge instead of pushing children apart.
 */
package com.elnerel.Xplorf.pane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnerel.Xplorf.R;

import kotlin.math.MathKt;

public final class VerticalDividerDecoration extends DrawableItemDecoration {
    public VerticalDividerDecoration(Context ctx) {
        // Orientation 0 is DividerItemDecoration's horizontal layout, whose dividers are vertical
        // lines between items.
        super(ctx, 0, R.drawable.list_divider_v);
    }

    @Override
    public void getItemOffsets(Rect rc, View view, RecyclerView parent, RecyclerView.State state) {
        rc.set(0, 0, 0, 0);
    }

    @Override
    public void drawDividers(Canvas c, RecyclerView parent) {
        int end = parent.getChildCount();
        for (int index = 0; index < end; index++) {
            View child = parent.getChildAt(index);
            RecyclerView.LayoutManager lm = parent.getLayoutManager();
            if (lm != null) {
                lm.getDecoratedBoundsWithMargins(child, getRect());
            }
            // Adding the translation keeps the divider with a child that is being moved or
            // animated.
            int right = getRect().right + MathKt.roundToInt(child.getTranslationX());
            // A divider at or past the parent's right bound is not drawn.
            if (right < parent.getRight()) {
                // With a divider 2 wide and a right edge of 300, the divider covers 298 to 300
                // across the child's full decorated height.
                getDivider().setBounds(right - getDivider().getIntrinsicWidth(), getRect().top, right, getRect().bottom);
                getDivider().draw(c);
            }
        }
    }
}
