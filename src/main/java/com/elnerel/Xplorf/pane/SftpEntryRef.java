/*
 * Kotlin mutable property reference bound to one Pane, whose get and set forward to the Pane's
 * sftpEntry getter and setter.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class SftpEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	SftpEntryRef(Pane pane) {
		// The Pane given here is the receiver that get and set cast back.
		super(pane, Pane.class, "sftpEntry", "getSftpEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getSftpEntry();
	}

	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setSftpEntry((DirEntry) obj);
	}
}
