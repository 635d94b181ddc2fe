/*
 * Moves focus to the inactive pane. For an entry, a normal run does the same switch, while an undo
 * run hands the entry to ShowInOtherPaneOperation and then signals the alternative run.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;
import kotlin.jvm.internal.Intrinsics;

public final class SwitchPaneOperation extends Operation {
	private SwitchPaneOperation() {
		super(R.drawable.op_switch_pane, R.string.switch_pane, "SwitchPaneOperation", 0);
	}

	@Override
	public void runOnBrowser(Browser browser, boolean undo) {
		Intrinsics.checkNotNullParameter(browser, "browser");
		// undo ^ true is the same as !undo, so an undo run on the browser does nothing.
		if (undo ^ true) browser.getPaneManager().getInactivePane().activate();
	}

	@Override
	public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane,
			ListEntry le, boolean undo) {
		Intrinsics.checkNotNullParameter(browser, "browser");
		Intrinsics.checkNotNullParameter(srcPane, "srcPane");
		Intrinsics.checkNotNullParameter(le, "le");
		if (!undo) {
			// undo is false here, so the inactive pane is activated.
			runOnBrowser(browser, undo);
		} else {
			ShowInOtherPaneOperation.INSTANCE.runOnEntry(browser, srcPane, dstPane, le, undo);
			onAlternativeRun(browser);
		}
	}

	/**
	 * It reports the show-in-other-pane string, which matches what the undo path does.
	 */
	@Override public int getMenuId() { return hintRes; }

	static { hintRes = R.string.show_dir_in_other_pane; }

	public static final SwitchPaneOperation INSTANCE = new SwitchPaneOperation();

	private static final int hintRes;
}
