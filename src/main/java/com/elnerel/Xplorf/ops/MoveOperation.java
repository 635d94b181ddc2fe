/*
 * Moves entries by reusing CopyOperation's copy path, with its own icon and title and a stricter
 * run check. A move runs only when there is a destination pane. Besides the inherited copy checks,
 * the destination directory's file system must accept a paste. getMenuId reports 0.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.ops.copy.CopyOperation;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.entry.Selectable;

import java.util.List;

public final class MoveOperation extends CopyOperation {
	private MoveOperation() {
		super(R.drawable.op_move, R.string.TXT_MOVE, "MoveOperation");
	}

	@Override protected void runOnSelection(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection, boolean applyToMarks) {
		// Without a destination pane the call does nothing.
		if (dstPane != null)
			copyIfIdle(browser, srcPane, dstPane, selection, true, false);
	}

	@Override public int getSecondaryId() {
		// Returns the copy label string as the secondary title, as copyLabelRes is defined.
		return copyLabelRes;
	}

	@Override public int getTitleRes() {
		return moveLabelRes;
	}

	@Override public boolean canRunOnSelectionInPane(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection) {
		// The && evaluates the paste check only after the inherited checks have passed.
		return super.canRunOnSelectionInPane(browser, srcPane, dstPane, selection) &&
			dstPane.getCurrentDirectory().getFileSystem().canPaste(dstPane.getCurrentDirectory());
	}

	@Override public int getMenuId() {
		return menuId;
	}

	private static final int menuId = 0;
	private static final int copyLabelRes = R.string.TXT_COPY, moveLabelRes = R.string.TXT_MOVE;
	public static final MoveOperation INSTANCE = new MoveOperation();
}
