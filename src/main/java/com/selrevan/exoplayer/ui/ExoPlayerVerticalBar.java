/*
 * Draws a vertical stack of rounded white blocks, filled from the bottom, to show progress out of
 * max. Measuring, setMax and setProgress recompute block height and spacing from the height inside
 * the vertical padding. onDraw paints one block per unit of progress using those sizes. Both sizes
 * stay zero until the view is measured with a non-zero height and max.
 */
package com.selrevan.exoplayer.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public final class ExoPlayerVerticalBar extends View {

    private final Paint paint;
    private float blockHeight;
    private float blockSpacing;
    private final RectF bounds;
    private final float cornerRadius;
    private int max;
    private int progress;

    public ExoPlayerVerticalBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        int blockCornerRadius = 4; //dip

        Resources r = getResources();
        // The 4 dip radius in pixels also caps the gap between blocks.
        cornerRadius = blockCornerRadius * r.getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        max = 16;
        progress = 6;
        bounds = new RectF();
    }

    private void updateBlockSizes() {
        int height = getMeasuredHeight();
        if (height == 0 || max == 0) {
            return;
        }

        int padding = getPaddingTop() + getPaddingBottom();
        int availableHeight = height - padding;

        // The gap is a quarter of each block's share of the height, capped at the corner radius,
        // and the rest is split evenly among max blocks. Example: 160 px available, max 16, radius
        // 8 gives spacing min(8, 2.5) = 2.5 and block height (160 - 37.5) / 16 ≈ 7.66.
        blockSpacing = Math.min(cornerRadius, availableHeight / (float) max / 4);
        blockHeight = (availableHeight - blockSpacing * (max - 1)) / max;
    }

    public final float getBlockHeight() {
        return blockHeight;
    }

    public final float getBlockSpacing() {
        return blockSpacing;
    }

    public final int getMax() {
        return max;
    }

    public final int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas c) {

        int paddingTop = getPaddingTop();
        // The bottom edge works out to the height minus the bottom padding, which is the base of
        // the first block.
        bounds.set(getPaddingLeft(), 0, getWidth() - getPaddingRight(), paddingTop + getHeight() -
                (paddingTop + getPaddingBottom()));

        // Blocks are drawn from the bottom up.
        for (int i = 0; i < progress; i++) {
            bounds.top = bounds.bottom - blockHeight;
            c.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            // Moves up past this block and one gap, ready for the next block.
            bounds.bottom -= blockHeight + blockSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateBlockSizes();
    }

    public final void setMax(int max) {
        this.max = max;
        updateBlockSizes();
        invalidate();
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        updateBlockSizes();
        invalidate();
    }

}
