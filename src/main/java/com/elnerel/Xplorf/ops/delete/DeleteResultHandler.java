/*
 * Builds the entry that the pane inserts for a confirmed delete. Given the anchor, it removes
 * utility entries already attached to the anchor's item. It then returns a DeleteUtilityEntry
 * holding the pane, the selection and the trash choice.
 */
package com.elnerel.Xplorf.ops.delete;

import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.LevelItem;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DeleteResultHandler extends Lambda<LevelItem> implements Function1<LevelItem.Anchor, LevelItem> {
    final Pane pane;
    final EntryList selection;
    final boolean useTrash;

    DeleteResultHandler(Pane pane, EntryList selection, boolean useTrash) {
        super(1);
        this.pane = pane;
        this.selection = selection;
        this.useTrash = useTrash;
    }

    @Override
    public final LevelItem invoke(LevelItem.Anchor anchor) {
        Intrinsics.checkNotNullParameter(anchor, "ai");
        ListEntry e = anchor.getItem();
        // An anchor without an item skips the cleanup but still gets the new entry.
        if (e != null) {
            e.removeExistingUtilityEntries(this.pane);
        }
        return new DeleteUtilityEntry(pane, anchor, selection, useTrash);

    }
}
