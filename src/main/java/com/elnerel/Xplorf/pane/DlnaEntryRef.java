package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

/**
 * Property reference giving read and write access to the pane's dlnaEntry field.
 */
final class DlnaEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	DlnaEntryRef(Pane pane) {
		super(pane, Pane.class, "dlnaEntry", "getDlnaEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return Pane.access$getDlnaEntry$p((Pane) this.b);
	}

	@Override
	public void set(Object obj) {
		Pane.access$setDlnaEntry$p((Pane) this.b, (DirEntry) obj);
	}
}
