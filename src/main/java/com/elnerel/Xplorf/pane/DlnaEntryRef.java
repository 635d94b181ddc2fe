/*
 * Kotlin mutable property reference bound to one Pane, reading and writing its dlnaEntry DirEntry
 * through the Pane accessors.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class DlnaEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	DlnaEntryRef(Pane pane) {
		super(pane, Pane.class, "dlnaEntry", "getDlnaEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getDlnaEntry();
	}

	/**
	 * The set cast fails for any value that is not a DirEntry or null.
	 */
	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setDlnaEntry((DirEntry) obj);
	}
}
