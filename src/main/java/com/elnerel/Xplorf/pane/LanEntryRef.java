package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

/**
 * Property reference giving read and write access to the pane's lanEntry field.
 */
final class LanEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	LanEntryRef(Pane pane) {
		super(pane, Pane.class, "lanEntry", "getLanEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return Pane.access$getLanEntry$p((Pane) this.b);
	}

	@Override
	public void set(Object obj) {
		Pane.access$setLanEntry$p((Pane) this.b, (DirEntry) obj);
	}
}
