package com.elnerel.Xplorf.entry;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Initializer that returns the same entry for every index it is given.
 */
final class EntryListInitializer extends Lambda implements Function1 {
	final ListEntry entry;

	public final ListEntry getEntry(int i) {
		return entry;
	}

	@Override public Object invoke(Object o) {
		return getEntry(((Number) o).intValue());
	}

	EntryListInitializer(ListEntry le) {
		super(1);
		entry = le;
	}
}
