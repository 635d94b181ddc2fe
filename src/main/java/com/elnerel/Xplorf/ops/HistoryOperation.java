/*
 * Lists the pane's earlier locations in a popup whose click handler is HistoryMenuListener. The
 * last history entry is the current location, so it is left out. If there are fewer than two
 * entries, the method returns before the menu is shown.
 */
package com.elnerel.Xplorf.ops;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.ralrevel.PopupMenu;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.EntrySnapshot;
import com.elnerel.Xplorf.pane.Pane;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HistoryOperation extends Operation {
	private HistoryOperation() { super(R.drawable.op_history, R.string.history, "HistoryOperation", 0); }

	@Override
	protected void runOnPane(Browser browser, Pane pane, boolean undo) {
		Intrinsics.checkNotNullParameter(browser, "browser");
		Intrinsics.checkNotNullParameter(pane, "pane");
		PopupMenu menu = new PopupMenu(browser, true, new HistoryMenuListener(pane));
		menu.setTitleRes(getFallbackPriority());
		// With history [A, B, C], lastIdx is 2 and only A and B are listed.
		int lastIdx = pane.getHistory().size() - 1;
		if (lastIdx < 1) return;
		for (int idx = 0; idx < lastIdx; idx++) {
			// The item order carries the history index, which HistoryMenuListener uses to pick the
			// entry.
			int prio = idx;
			EntrySnapshot snapshot = pane.getHistory().get(idx);
			String nm = snapshot.getName();
			if (!snapshot.isTopLevel())
				nm = snapshot.getPath();

			// Shrink the parent part of the path and show the last segment in bold
			CharSequence str = (CharSequence) (new SpannableString(nm));
			int pos = nm.lastIndexOf('/');
			// For "a/b/c", pos is 3, so "a/b/" is drawn at 70% size and "c" in bold; with no
			// slash, pos is -1 and the whole name is bold.
			if (pos != -1) ((Spannable) str).setSpan(new RelativeSizeSpan(0.7F), 0, pos + 1, 0);
			((Spannable) str).setSpan(new StyleSpan(1), pos + 1, nm.length(), 0);

			menu.addItem(new PopupMenu.MenuItem2(browser, 0, str, prio));
		}
		menu.showAt(pane.getRootView());
	}

	@Override
	public boolean canRunInDirectory(Browser browser, Pane srcPane,
			Pane dstPane, DirEntry currentDir) {
		Intrinsics.checkNotNullParameter(browser, "browser");
		Intrinsics.checkNotNullParameter(srcPane, "srcPane");
		Intrinsics.checkNotNullParameter(dstPane, "dstPane");
		Intrinsics.checkNotNullParameter(currentDir, "currentDir");
		// Uses the same condition as the early return in runOnPane.
		return srcPane.getHistory().size() > 1;
	}

	public static final HistoryOperation INSTANCE = new HistoryOperation();
}
