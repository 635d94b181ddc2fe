/*
 * Kotlin mutable property reference bound to one Pane, whose get and set forward to the Pane's
 * fileSyncEntry getter and setter.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class FileSyncEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	/**
	 * The Pane given here is the receiver that get and set cast back.
	 */
	FileSyncEntryRef(Pane pane) {
		super(pane, Pane.class, "fileSyncEntry", "getFileSyncEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getFileSyncEntry();
	}

	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setFileSyncEntry((DirEntry) obj);
	}
}
