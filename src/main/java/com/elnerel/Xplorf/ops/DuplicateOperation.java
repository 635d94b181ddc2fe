/*
 * Copy variant that duplicates one selected entry into its own parent directory. The
 * marked-selection check and the directory check both defer to the per-entry check. That check
 * rules out top-level entries, a pending clipboard operation and file systems that refuse the
 * copy. The run step then calls the inherited copyItems with the same pane as source and
 * destination.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.copy.CopyOperation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class DuplicateOperation extends CopyOperation {
	private DuplicateOperation() {
		super(R.drawable.op_copy, R.string.duplicate, "DuplicateOperation");
	}

	@Override public boolean canRunOnSelectionInPane(Browser browser, Pane dialog, Pane bgPane, List<? extends Selectable> selection) {
		return canDisplayContextMenuOnMarked(browser, dialog, bgPane, selection, null);
	}

	@Override protected void runOnSelection(Browser b, Pane dlg, Pane bgPane, List<? extends Selectable> sel, boolean moveToThere) {
		// Only a single selected item can be duplicated; any other count does nothing.
		if (sel.size() != 1) return;
		final Selectable se = sel.get(0);
		ListEntry le = se.asEntry();
		DirEntry dir = le.getParent();
		// An entry without a parent is at top level, so there is no directory to copy into.
		if (dir == null) return;

		// When the parent lives on a different file system from the one the entry resolves to, the
		// target becomes a fresh directory on the entry's file system with the same path prefix.
		if (!Intrinsics.areEqual(dir.getFileSystem(), le.resolveFileSystem())) {
			dir = new DirEntry(le.resolveFileSystem());
			dir.setPathPrefix(le.getPathPrefix());
		}

		INSTANCE.copyItems(b, dlg, dlg, dir, sel, false, false, true);
	}

	@Override public int getSecondaryId() {
		return iconRes;
	}

	@Override public boolean canDisplayContextMenuOnEntry(Browser browser, Pane pTo, Pane targetPane, ListEntry le, Operation.Range range) {
		if (le.getParent() == null) return false; // top level
		if (browser.getPaneManager().getClipboardOperation() != null) return false;
		return le.resolveFileSystem().canCopy(le);
	}

	@Override public boolean canDisplayContextMenuOnMarked(Browser browser, Pane filesTo, Pane targetPane, List<? extends Selectable> sel, Operation.Range range) {
		if (sel.size() != 1) return false;
		return canDisplayContextMenuOnEntry(browser, filesTo, targetPane, sel.get(0).asEntry(), range);
	}

	@Override public boolean canRunInDirectory(Browser b, Pane filesTo, Pane filesFrom, DirEntry currentDir) {
		// The current directory itself is checked as the entry to duplicate.
		return canDisplayContextMenuOnEntry(b, filesTo, filesFrom, currentDir, null);
	}

	private static final int iconRes = 0;
	public static final DuplicateOperation INSTANCE = new DuplicateOperation();
}
