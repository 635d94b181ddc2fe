package com.elnerel.Xplorf.entry;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * ArrayList of entries whose Object-typed lookups return not-found for anything that is not a
 * ListEntry.
 */
public final class EntryList extends ArrayList<ListEntry> {
	@Override public final boolean contains(Object o) {
        return o instanceof ListEntry ? containsEntry((ListEntry) o) : false;
    }

    @Override public final int indexOf(Object o) {
        return o instanceof ListEntry ? indexOfEntry((ListEntry)o) : -1;
    }

    @Override public final int lastIndexOf(Object o) {
        return o instanceof ListEntry ? lastIndexOfEntry((ListEntry)o) : -1;
    }

    @Override public final boolean remove(Object o) {
        return o instanceof ListEntry ? removeEntry((ListEntry)o) : false;
    }

    public EntryList() {}

    public EntryList(int capacity) {
        super(capacity);
    }

    /**
     * Fills size slots by calling the initializer with each index from 0 to size-1.
     */
    public EntryList(int size, Function1<? super Integer, ? extends ListEntry> entryInitializer) {
        super(size);
        for (int i = 0; i < size; i += 1) add(entryInitializer.invoke(i));
    }

    /**
     * Single-element list holding le.
     */
    public EntryList(ListEntry le) {
        this(1, new EntryListInitializer(le));
    }

    public boolean containsEntry(ListEntry element) {
        return super.contains(element);
    }

    public int count() {
        return super.size();
    }

    public int indexOfEntry(ListEntry t) {
        return super.indexOf(t);
    }

    public int lastIndexOfEntry(ListEntry t) {
        return super.lastIndexOf(t);
    }

    public boolean removeEntry(ListEntry t) {
        return super.remove(t);
    }

    /**
     * Delegates to count, which returns the ArrayList size.
     */
    @Override
    public final int size() {
        return count();
    }
}
