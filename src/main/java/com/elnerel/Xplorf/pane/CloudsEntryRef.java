package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

/**
 * Property reference giving read and write access to the pane's cloudsEntry field.
 */
final class CloudsEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	CloudsEntryRef(Pane pane) {
		super(pane, Pane.class, "cloudsEntry", "getCloudsEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return Pane.access$getCloudsEntry$p((Pane) this.b);
	}

	@Override
	public void set(Object obj) {
		Pane.access$setCloudsEntry$p((Pane) this.b, (DirEntry) obj);
	}
}
