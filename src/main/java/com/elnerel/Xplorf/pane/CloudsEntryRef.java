/*
 * Kotlin mutable property reference bound to one Pane, whose get and set forward to the Pane's
 * cloudsEntry getter and setter.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class CloudsEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	CloudsEntryRef(Pane pane) {
		// The descriptor string names the getter this reference stands for.
		super(pane, Pane.class, "cloudsEntry", "getCloudsEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getCloudsEntry();
	}

	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setCloudsEntry((DirEntry) obj);
	}
}
