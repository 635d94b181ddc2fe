/*
 * A grid layout manager for the pane list. Selectable items take one span each, while every other
 * item spans the full row, so those act as full-width rows between grid cells. An index error
 * during layout is caught, and a full adapter refresh is posted for later. Requests to bring a
 * child rectangle on screen always scroll immediately.
 */
package com.elnerel.Xplorf.pane;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrevan.util.CommonUtilsKt;

import kotlin.Unit;

public final class RlistLayoutManager extends GridLayoutManager {
    private final int columns;
    private final Pane pane;

    public RlistLayoutManager(Pane pane, int columns) {
        super(pane.getBrowser(), columns);
        this.pane = pane;
        this.columns = columns;
        setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, a non-selectable item takes 3 spans and fills its row, while
                // selectable items sit three to a row.
                return RlistLayoutManager.this.pane.isSelectable(position) ? 1 : RlistLayoutManager.this.getColumns();
            }
        });
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            CommonUtilsKt.postDelayedCancellable(0, () -> {
                pane.getAdapter().notifyDataSetChanged();
                return Unit.INSTANCE;
            });
        }
    }

    public final int getColumns() {
        return this.columns;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        // Immediate is forced to true, so the list jumps to the child instead of scrolling
        // smoothly.
        return super.requestChildRectangleOnScreen(parent, child, rect, true, focusedChildVisible);
    }
}
