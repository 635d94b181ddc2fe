/*
 * An activity, built on the content picker, for choosing a folder as a sync end point. It runs in
 * directory mode, and hides file systems and HTTP entries that FileSyncManager does not report as
 * syncable. On confirm it returns the uid of the one chosen folder as the result Intent's data.
 * The chosen folder is the single marked entry or, with nothing marked, the directory the active
 * pane shows.
 */
package com.elnerel.Xplorf.sync;

import android.content.Intent;
import android.os.Bundle;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.EntryFilter;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.net.HttpEntry;
import com.elnerel.Xplorf.GetContent;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import java.util.List;

public final class FileSyncLocationPicker extends GetContent {
    @Override
    protected boolean isBrowsableFs(BaseFileSystem baseFileSystem) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(baseFileSystem, "fs");
        return super.isBrowsableFs(baseFileSystem) && FileSyncManager.Companion.isSyncableFileSystem(baseFileSystem);
    }

    @Override
    protected void onConfirm() {
        ListEntry listEntry;
        List<ListEntry> selectedEntries = getSelectedEntries();
        // With no valid choice getSelectedEntries returns null and the activity stays open; the -1
        // result code is Activity.RESULT_OK.
        if (selectedEntries != null && (listEntry = kotlin.collections.CollectionsKt.firstOrNull(selectedEntries)) != null) {
            setResult(-1, new Intent().setData(listEntry.getUid()));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Set before super.onCreate so the flag is already in effect while the base creation runs.
        setDirectoryMode(true);
        super.onCreate(bundle);
    }

    @Override
    public EntryFilter createFilter() {
        return new LocationFilter(getApp());
    }

    private final class LocationFilter extends EntryFilter {
        public LocationFilter(App app) {
            super(app);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(app, "app");
        }

        @Override
        public boolean accepts(ListEntry listEntry) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listEntry, "le");
            if (!super.accepts(listEntry) || !listEntry.isSelectable()) {
                return false;
            }
            // HTTP entries get an extra per-entry syncable test; any other entry that passes the
            // base filter and is selectable is accepted.
            if (listEntry instanceof HttpEntry) {
                return FileSyncManager.Companion.isSyncableEntry((HttpEntry) listEntry);
            }
            return true;
        }
    }

    /** Returns the single marked entry, or the current directory, if it is a selectable directory. */
    @Override
    protected List<ListEntry> getSelectedEntries() {
        Pane pane = getPaneManager().getActivePane();
        List markedView = pane.getMarked();
        // Two or more marked entries are not a single location, so nothing is returned.
        if (markedView.size() > 1) {
            return null;
        }
        ListEntry asEntry = (kotlin.collections.CollectionsKt.firstOrNull(markedView) == null ? pane.getCurrentDir() : (Selectable) kotlin.collections.CollectionsKt.firstOrNull(markedView)).asEntry();
        // The entry must be selectable, a DirEntry, and browsable by the object its onBind
        // returns; otherwise null.
        if (!asEntry.isSelectable() || !(asEntry instanceof DirEntry) || !asEntry.onBind().isBrowsable((DirEntry) asEntry)) {
            return null;
        }
        return kotlin.collections.CollectionsKt.listOf(asEntry);
    }
}
