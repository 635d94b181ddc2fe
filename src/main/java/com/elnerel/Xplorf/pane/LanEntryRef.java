/*
 * Kotlin mutable property reference bound to one Pane, whose get and set forward to the Pane's
 * lanEntry getter and setter.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class LanEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	LanEntryRef(Pane pane) {
		// The descriptor names the getter of lanEntry.
		super(pane, Pane.class, "lanEntry", "getLanEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getLanEntry();
	}

	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setLanEntry((DirEntry) obj);
	}
}
