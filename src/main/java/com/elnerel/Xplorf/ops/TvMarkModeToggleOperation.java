/*
 * Toggles a marking mode kept in the PaneManager's refresh-pending flag and applies it to every
 * pane at once. The operation is offered on any entry and any marked selection, and its priority
 * depends on the current flag.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.PaneManager;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class TvMarkModeToggleOperation extends Operation {
	public static final TvMarkModeToggleOperation INSTANCE = new TvMarkModeToggleOperation();

	private TvMarkModeToggleOperation() {
		super(R.drawable.check_marker_v, R.string.mark_files, "TvMarkModeToggleOp");
	}

	@Override
	public void runOnBrowser(@NotNull Browser browser, boolean fromMenu) {
		// Flips the flag. When it turns off, marks are cleared in each pane; in both directions
		// every pane redraws immediately, then the browser UI updates.
		PaneManager pm = browser.getPaneManager();
		boolean f = pm.isRefreshPending();
		pm.setRefreshPending(!f);
		for (Pane pane : pm.getPanes()) {
			if (!pm.isRefreshPending()) {
				pane.clearMarks();
			}
			pane.notifyDataSetChangedNow();
		}
		browser.updateUi(false);
	}

	@Override
	public boolean canDisplayContextMenuOnEntry(@NotNull Browser browser, @NotNull Pane srcPane, @Nullable Pane pane, @NotNull ListEntry le, @Nullable Range range) {
		return true;
	}

	@Override
	public boolean canDisplayContextMenuOnMarked(@NotNull Browser browser, @NotNull Pane srcPane, @Nullable Pane pane, @NotNull List<? extends Selectable> selection, @Nullable Range range) {
		return true;
	}

	@Override
	public int getPriorityFor(@NotNull Browser b) {
		// Uses the inherited priority only while the flag is on; otherwise it returns the resource
		// value check_marker_off.
		return
		b.getPaneManager().isRefreshPending() ? super.getPriorityFor(b) : R.drawable.check_marker_off;
	}
}
