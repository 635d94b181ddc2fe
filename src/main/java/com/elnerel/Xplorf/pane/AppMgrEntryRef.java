/*
 * Kotlin mutable property reference bound to one Pane, reading and writing its appMgrEntry
 * DirEntry through the Pane getter and setter.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class AppMgrEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	AppMgrEntryRef(Pane pane) {
		// The Pane given here becomes the receiver that get and set cast back.
		super(pane, Pane.class, "appMgrEntry", "getAppMgrEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getAppMgrEntry();
	}

	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setAppMgrEntry((DirEntry) obj);
	}
}
