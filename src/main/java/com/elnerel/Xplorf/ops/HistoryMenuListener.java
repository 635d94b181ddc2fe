package com.elnerel.Xplorf.ops;

import com.ralrevel.PopupMenu;
import com.elnerel.Xplorf.pane.Pane;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HistoryMenuListener extends Lambda<Boolean> implements Function3<PopupMenu, PopupMenu.MenuItem2, Boolean, Boolean> {
	final Pane pane;

	public final boolean onItemClick(PopupMenu receiver, PopupMenu.MenuItem2 item, boolean isOrig) {
		Intrinsics.checkNotNullParameter(receiver, "$receiver");
		Intrinsics.checkNotNullParameter(item, "item");
		// The order equals the history index that HistoryOperation gave each item.
		String path = pane.getHistory().get(item.getOrder()).getPath();
		pane.openPath(path + "/*");
		return true;
	}

	@Override
	public Boolean invoke(PopupMenu receiver, PopupMenu.MenuItem2 item, Boolean isOrig) {
		return onItemClick(receiver, item, isOrig);
	}

	HistoryMenuListener(Pane p) {
		super(3); this.pane = p;
	}
}
