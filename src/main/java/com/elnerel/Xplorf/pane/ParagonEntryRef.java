/*
 * Kotlin mutable property reference bound to one Pane, reading and writing its paragonEntry
 * DirEntry through the Pane accessors.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class ParagonEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	ParagonEntryRef(Pane pane) {
		super(pane, Pane.class, "paragonEntry", "getParagonEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getParagonEntry();
	}

	/**
	 * The set cast fails for any value that is not a DirEntry or null.
	 */
	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setParagonEntry((DirEntry) obj);
	}
}
