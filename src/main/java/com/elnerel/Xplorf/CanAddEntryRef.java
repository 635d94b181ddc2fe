/*
 * Wraps a Browser as a one-argument Kotlin function whose invoke casts its argument to ListEntry
 * and returns the Browser's canAddPaneRootEntry answer; PaneManager.attachBrowser stores one as
 * its canAddPaneRootEntry.
 */
package com.elnerel.Xplorf;

import com.elnerel.Xplorf.entry.ListEntry;

final class CanAddEntryRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
	CanAddEntryRef(Browser browser) {
		super(1, browser, Browser.class, "canAddPaneRootEntry", "canAddPaneRootEntry(Lcom/elnerel/Xplorf/entry/ListEntry;)Z", 0);
	}

	@Override
	public Object invoke(Object obj) {
		return canAddEntry((ListEntry) obj);
	}

	public final boolean canAddEntry(ListEntry listEntry) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listEntry, "p1");
		return ((Browser) receiver).canAddPaneRootEntry(listEntry);
	}
}
