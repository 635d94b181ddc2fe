/*
 * Sets or clears the mark on one selectable entry in the source pane. The boolean run argument,
 * named on here, is the mark state handed to updateMark.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;

import java.util.List;

public final class MarkToggleOperation extends Operation {
	private MarkToggleOperation() {
		super(R.drawable.check_marker_v, R.string.mark, "MarkToggleOp", 0);
	}

	@Override public void runOnEntry(Browser b, Pane srcPane, Pane dstPane, ListEntry le, boolean on) {
		Selectable se = le instanceof Selectable ? (Selectable)le : null;
		// Entries that are not Selectable are ignored without any message.
		if (se != null)
			srcPane.updateMark(se, on);
	}

	@Override protected void runOnSelection(Browser b, Pane srcPane, Pane dstPane, List<? extends Selectable> selection, boolean on) {
		// The selection list is not consulted. The mark goes to the entry under the cursor, or to
		// the current directory when the cursor has no entry.
		ListEntry le = srcPane.getEntryAtCursor();
		if (le == null)
			le = srcPane.getCurrentDir();
		Selectable se = le instanceof Selectable ? (Selectable)le : null;
		if (se != null)
			srcPane.updateMark(se, on);
	}

	@Override public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Range rangeHint) {
		// Offered on a single entry only when it is Selectable and reports content. For marked
		// items it is always offered.
		return (le instanceof Selectable) && ((Selectable)le).hasContent();
	}

	@Override public boolean canDisplayContextMenuOnMarked(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection, Range rangeHint) {
		return true;
	}

	@Override public int getMenuId() {
		// Returns the mark-range string resource as the menu id.
		return rangeLabelRes;
	}

	private static final int rangeLabelRes = R.string.mark_range;
	public static final MarkToggleOperation INSTANCE = new MarkToggleOperation();
}
