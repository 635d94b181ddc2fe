package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

/**
 * Property reference giving read and write access to the pane's paragonEntry field.
 */
final class ParagonEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	ParagonEntryRef(Pane pane) {
		super(pane, Pane.class, "paragonEntry", "getParagonEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return Pane.access$getParagonEntry$p((Pane) this.b);
	}

	@Override
	public void set(Object obj) {
		Pane.access$setParagonEntry$p((Pane) this.b, (DirEntry) obj);
	}
}
