/*
 * A base divider decoration for a RecyclerView that loads its drawable from a resource, installs
 * it in the DividerItemDecoration base and keeps its own reference for subclasses. Drawing goes to
 * the abstract drawDividers between a canvas save and restore, so a subclass's canvas changes do
 * not leak out; one Rect is shared for bounds work.
 */
package com.elnerel.Xplorf.pane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import com.selrevan.util.CommonUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class DrawableItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {
    private final Drawable divider;
    /**
     * Reused for every child on every draw; its contents are overwritten on each use.
     */
    private final Rect rect = new Rect();

    public DrawableItemDecoration(Context ctx, int orientation, int dividerRes) {
        super(ctx, orientation);
        Drawable drawer = CommonUtilsKt.getDrawableCompat(ctx, dividerRes);
        // Fails at once if the resource yields no drawable.
        Intrinsics.checkNotNull(drawer);
        setDrawable(drawer);
        this.divider = drawer;
    }

    @Override
    public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        c.save();
        drawDividers(c, parent);
        c.restore();
    }

    protected final Rect getRect() {
        return this.rect;
    }

    protected final Drawable getDivider() {
        return this.divider;
    }

    public abstract void drawDividers(Canvas canvas, RecyclerView recyclerView);
}
