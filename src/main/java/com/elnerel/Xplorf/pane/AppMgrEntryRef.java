package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

/**
 * Property reference giving read and write access to the pane's appMgrEntry field.
 */
final class AppMgrEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	AppMgrEntryRef(Pane pane) {
		super(pane, Pane.class, "appMgrEntry", "getAppMgrEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return Pane.access$getAppMgrEntry$p((Pane) this.b);
	}

	@Override
	public void set(Object obj) {
		Pane.access$setAppMgrEntry$p((Pane) this.b, (DirEntry) obj);
	}
}
