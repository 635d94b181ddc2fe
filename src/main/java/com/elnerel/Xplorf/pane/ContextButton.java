/*
 * A frame layout that, once flagged as being in a grid, refuses touches outside a quarter circle
 * whose radius is its width; otherwise touches go through unchanged.
 */
package com.elnerel.Xplorf.pane;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class ContextButton extends FrameLayout {
    private boolean inGrid;

    public ContextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        if (this.inGrid) {
            // in grid mode only touches within a quarter circle anchored at the bottom-left corner are accepted
            float x = me.getX();
            // Distance measured up from the bottom edge, so the circle is centred on the
            // bottom-left corner.
            float hh = getHeight() - me.getY();
            int width = getWidth();
            // With width 100, a touch at x 80 and 80 up from the bottom gives 6400 + 6400 = 12800
            // > 10000, so it is rejected.
            if ((x * x) + (hh * hh) > width * width) {
                return false;
            }
        }
        return super.dispatchTouchEvent(me);
    }

    public final void setInGrid(boolean inGrid) {
        this.inGrid = inGrid;
    }
}
