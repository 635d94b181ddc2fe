/*
 * Captures a fixed copy of a DirEntry's icon resource, path, name and whether it sits at depth
 * zero, so the entry can be compared after it changes. Equality and hashing use only the path and
 * icon resource, so the name and top-level flag never affect them.
 */
package com.elnerel.Xplorf.pane;

import com.elnerel.Xplorf.entry.DirEntry;

public final class EntrySnapshot {
    private final int kind;
    private final String path;
    private final String name;
    private final boolean topLevel;

    public EntrySnapshot(DirEntry dirEntry) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dirEntry, "de");
        this.kind = dirEntry.getIconRes();
        this.path = dirEntry.getPath();
        this.name = dirEntry.getName();
        // Only depth 0 counts as top level.
        this.topLevel = dirEntry.getDepth() == 0;
    }

    public final int getKind() {
        return this.kind;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPath() {
        return this.path;
    }

    public final boolean isTopLevel() {
        return this.topLevel;
    }

    @Override
    public boolean equals(Object other) {
        boolean z = false;
		if (!(other instanceof EntrySnapshot))
			return false;
		// Two snapshots with the same path but different icon resources are unequal.
		if (kotlin.jvm.internal.Intrinsics.areEqual(((EntrySnapshot)other).path, this.path) && ((EntrySnapshot)other).kind == this.kind)
			z= true;

		return z;
    }

    @Override
    public int hashCode() {
        // XOR of the path hash and kind matches equals, which compares exactly these two fields.
        return this.path.hashCode() ^ this.kind;
    }
}
