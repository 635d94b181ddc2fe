/*
 * Moves back and forward through a pane's history. The history list ends with the current
 * location, and the expanded-paths list serves as a forward stack. A normal run pops the current
 * entry onto that stack and opens the previous one. An undo run pops the stack and opens that
 * path.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.EntrySnapshot;
import com.elnerel.Xplorf.pane.Pane;
import kotlin.jvm.internal.Intrinsics;

public final class StepBackOperation extends Operation {
	private StepBackOperation() {
		super(R.drawable.op_step_back, R.string.step_back_in_history, "StepBackOperation", 0);
	}

	private final void stepTo(Browser browser, Pane pane, String path) {
		pane.openPath(path + "/*");
		browser.updateUi(false);
	}

	@Override
	protected void runOnPane(Browser browser, Pane pane, boolean undo) {
		Intrinsics.checkNotNullParameter(browser, "browser");
		Intrinsics.checkNotNullParameter(pane, "pane");
		if (!undo) {
			// Step back: move the current entry to the forward list
			int ofs = pane.getHistory().size() - 1;
			// The check needs at least two entries: with history [A, B, C], C is moved to the
			// forward list and B is opened.
			if (ofs > 0) {
				EntrySnapshot snapshot = pane.getHistory().remove(ofs);
				pane.getExpandedPaths().add(snapshot.getPath());
				stepTo(browser, pane, pane.getHistory().get(ofs - 1).getPath());
			}
		} else {
			// Step forward: reopen the last path taken from the forward list
			int ofs = pane.getExpandedPaths().size() - 1;
			if (ofs >= 0) {
				// It is signalled before the path is taken off the forward stack and opened.
				onAlternativeRun(browser);
				stepTo(browser, pane, pane.getExpandedPaths().remove(ofs));
			}
		}
	}

	@Override
	public boolean canRunInDirectory(Browser browser, Pane srcPane,
	                                 Pane dstPane, DirEntry currentDir) {
		Intrinsics.checkNotNullParameter(browser, "browser");
		Intrinsics.checkNotNullParameter(srcPane, "srcPane");
		Intrinsics.checkNotNullParameter(dstPane, "dstPane");
		Intrinsics.checkNotNullParameter(currentDir, "currentDir");
		// It is enabled when either a back step or a forward step is possible.
		return srcPane.getHistory().size() > 1 || srcPane.getExpandedPaths().size() > 0;
	}

	/**
	 * It reports the step-forward string as the menu id.
	 */
	@Override public int getMenuId() { return titleRes; }

	static { titleRes = R.string.step_forward_in_history; }

	public static final StepBackOperation INSTANCE = new StepBackOperation();

	private static final int titleRes;
}
