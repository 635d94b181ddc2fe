/*
 * Kotlin mutable property reference bound to one Pane, reading and writing its ftpEntry DirEntry
 * through the Pane accessors.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class FtpEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	FtpEntryRef(Pane pane) {
		super(pane, Pane.class, "ftpEntry", "getFtpEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getFtpEntry();
	}

	/**
	 * The set cast fails for any value that is not a DirEntry or null.
	 */
	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setFtpEntry((DirEntry) obj);
	}
}
