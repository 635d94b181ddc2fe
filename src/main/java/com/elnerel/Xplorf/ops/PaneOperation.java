/*
 * Base for operations that manage per-entry context panels in a pane. It provides helpers to close
 * the contexts over a selection and to find the context attached to an entry. A context is located
 * as the list item right after its entry and counts only if its anchor points back to that entry.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.context.ContextTabs;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.LevelItem;
import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class PaneOperation extends Operation {
	public PaneOperation(int icon, int title, String tag, int priority) {
		super(icon, title, tag, priority);
	}

	// default-argument form: mask bit 8 means the priority was left at its default of 0
	public PaneOperation(int icon, int title, String tag, int priority, int mask, DefaultConstructorMarker marker) {
		// Any mask with bit 8 set, such as 8, forces priority to 0 whatever was passed; a mask of
		// 0 keeps the given priority.
		this(icon, title, tag, (mask & 8) != 0 ? 0 : priority);
	}

	protected final boolean applyToSelection(Pane pane, EntryList selection) {
		boolean res = false;
		for (ListEntry e : selection)
			res |= pane.closeContextIfOpen(e);
		return res;
	}

	protected final ContextTabs findContextFor(Pane pane, ListEntry le) {
		int idx = pane.getEntries().indexOf(le);
		ListEntry ctx = pane.entryAfter(idx);
		ContextTabs ct = ctx instanceof ContextTabs ? (ContextTabs)ctx : null;
		if (ct != null) {
			LevelItem.Anchor ai = ct.getAnchor();
			// A ContextTabs that follows the entry but is unanchored, or anchored to another item,
			// does not belong to le, so null is returned.
			if (ai == null || !Intrinsics.areEqual(ai.getItem(), le)) {
				ct = null;
			}
		}
		return ct;
	}
}
