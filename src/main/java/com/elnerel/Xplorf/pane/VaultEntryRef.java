/*
 * Kotlin mutable property reference bound to one Pane, reading and writing its vaultEntry DirEntry
 * through the Pane accessors.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class VaultEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	VaultEntryRef(Pane pane) {
		super(pane, Pane.class, "vaultEntry", "getVaultEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getVaultEntry();
	}

	/**
	 * The set cast fails for any value that is not a DirEntry or null.
	 */
	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setVaultEntry((DirEntry) obj);
	}
}
