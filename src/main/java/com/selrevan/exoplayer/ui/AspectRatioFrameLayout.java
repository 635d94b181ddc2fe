/*
 * Resizes a frame layout to a stored width-to-height ratio. setAspectRatio stores the ratio and
 * requests a new layout. onMeasure then measures once as usual and compares the result with the
 * ratio. If they differ by more than one percent, it measures again with exact specs that shrink
 * one side.
 */
package com.selrevan.exoplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} that resizes itself to match a specified aspect ratio.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio == 0) {
            // Aspect ratio not set.
            return;
        }

        int width;
        int height;
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        float viewAspectRatio = (float) viewWidth / viewHeight;
        float aspectDeformation = aspectRatio / viewAspectRatio - 1;

        if (Math.abs(aspectDeformation) <= 0.01f) {
            // We're within the allowed tolerance.
            return;
        }

        // A positive deformation means the wanted shape is wider than the view, so the width is
        // kept and the height shrinks; otherwise the height is kept and the width shrinks.
        // Example: ratio 2.0 in a 1000x1000 view gives deformation 1.0, so the size becomes
        // 1000x500.
        if (aspectDeformation > 0) {
            width = viewWidth;
            height = (int) (viewWidth / aspectRatio);
        } else {
            width = (int) (viewHeight * aspectRatio);
            height = viewHeight;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public final void setAspectRatio(float widthHeightRatio) {
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

}
