/*
 * Shared base for page up and page down; movePage computes the target index and scrolls the pane
 * to it.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

import java.util.ArrayList;

public abstract class PageMoveOperation extends Operation {
	public PageMoveOperation(int iconRes, int textRes, String className) {
		super(iconRes, textRes, className, 0);
	}

	/**
	 * The page size is the visible span minus one: with positions 10 to 20 visible, pageFiles is
	 * 9. The walk starts at the focused index, or at the first or last visible one when nothing is
	 * focused (-1). It stops early at the first entry shallower than the start, so a move stays
	 * within the current tree level.
	 */
	protected final void movePage(Pane p, boolean up) {
		int firstVisible = p.getFirstVisiblePos();
		int lastVisible = p.getLastVisiblePos();
		int pageFiles = lastVisible - firstVisible - 1;

		int selectedPos = p.getFocusedIndex();
		ArrayList<ListEntry> files = p.getEntries();
		int i;
		if (up) {
			i = selectedPos != -1 ? selectedPos : firstVisible;

			int selChild = files.get(i).getDepth();
			// Going up from index 5 with a page size of 9, the limit is max(0, -4) = 0.
			for (int e = Math.max(0, i - pageFiles); i > e; i--)
				if (files.get(i).getDepth() < selChild)
					break;
		} else {
			i = selectedPos != -1 ? selectedPos : lastVisible;

			// Going down from index 5 with a page size of 9 and 30 entries, e is min(29, 14) = 14;
			// at the last index i equals e, and the position stays put.
			int e = Math.min(kotlin.collections.CollectionsKt.getLastIndex(files), i + pageFiles);
			if (i < e) {
				int selChild = files.get(++i).getDepth();
				for (; i < e; i++)
					if (files.get(i+1).getDepth() < selChild)
						break;
			}
		}

		p.scrollToEntry(i, true);
	}
}
