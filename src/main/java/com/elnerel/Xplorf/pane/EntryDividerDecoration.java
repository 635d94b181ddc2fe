/*
 * Draws a divider drawable under each visible row of the entry list, except after the last entry
 * and between a level item and the entry it is anchored to, in either order. Rows are matched to
 * list entries through the layout manager's adapter position, and each divider follows the row's
 * translationY so it moves with animated rows.
 */
package com.elnerel.Xplorf.pane;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.LevelItem;
import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import java.util.ArrayList;

public final class EntryDividerDecoration extends DrawableItemDecoration {
	private final EntryList entries;
	private final RlistLayoutManager layout;

	public EntryDividerDecoration(Context ctx, EntryList entries, RlistLayoutManager rlistLayout) {
		super(ctx, 1, R.drawable.list_divider);
		this.entries = entries;
		this.layout = rlistLayout;
	}

	@Override
	public void drawDividers(Canvas c, RecyclerView parent) {
		int width = parent.getWidth();
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = parent.getChildAt(i);
			int pos = layout.getPosition(childAt);
			// A position of -1 and the last index are both skipped, so pos + 1 below is always a
			// valid entry.
			if (pos >= 0 && pos < CollectionsKt.getLastIndex(this.entries)) {
				Object firstObj = this.entries.get(pos);
				ListEntry first = (ListEntry) firstObj;
				ArrayList list = this.entries;
				pos++;
				Object secondObj = list.get(pos);
				ListEntry second = (ListEntry) secondObj;
				boolean isLevel = first instanceof LevelItem;
				ListEntry anchored = null;
				// no divider between a level item and the entry it is anchored to
				if (isLevel) {
					LevelItem.Anchor anchor = ((LevelItem) first).getAnchor();
					if (Intrinsics.areEqual(anchor != null ? anchor.getItem() : null, second)) {
						continue;
					}
				}
				// Reverse case: the next entry is a level item anchored to this one.
				if (second instanceof LevelItem) {
					LevelItem.Anchor anchor = ((LevelItem) second).getAnchor();
					if (anchor != null) {
						anchored = anchor.getItem();
					}
					if (Intrinsics.areEqual(anchored, first)) {
						continue;
					}
				}
				parent.getDecoratedBoundsWithMargins(childAt, getRect());
				// The divider sits inside the bottom edge of the decorated bounds; e.g. bottom 200
				// and translation 10.4 give a full-width band from 208 to 210 for a divider 2
				// high.
				int bottom = getRect().bottom + MathKt.roundToInt(childAt.getTranslationY());
				int top = bottom - getDivider().getIntrinsicHeight();
				getDivider().setBounds(0, top, width, bottom);
				getDivider().draw(c);
			}
		}
	}
}
