/*
 * Kotlin mutable property reference bound to one Pane, whose get and set forward to the Pane's
 * wifiEntry getter and setter.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

final class WifiEntryRef extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	WifiEntryRef(Pane pane) {
		// The descriptor string names the getter this reference stands for.
		super(pane, Pane.class, "wifiEntry", "getWifiEntry()Lcom/elnerel/Xplorf/entry/DirEntry;", 0);
	}

	@Override
	public Object get() {
		return ((Pane) this.receiver).getWifiEntry();
	}

	@Override
	public void set(Object obj) {
		((Pane) this.receiver).setWifiEntry((DirEntry) obj);
	}
}
