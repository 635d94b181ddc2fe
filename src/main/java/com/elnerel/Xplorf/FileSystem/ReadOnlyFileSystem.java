/*
 * Base for archive file systems that allow no changes. Every create, delete, move and copy check
 * returns false after checking its arguments for null, and isWritable is false. Subclasses such as
 * GzipFileSystem only add listing and reading, and the app and icon pass straight to
 * ArchiveFileSystem.
 */
package com.elnerel.Xplorf.FileSystem;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.jvm.internal.Intrinsics;

public abstract class ReadOnlyFileSystem extends ArchiveFileSystem {
    public boolean canCreateFolder(DirEntry dirEntry, String str) {
        Intrinsics.checkNotNullParameter(dirEntry, "parentDir");
        Intrinsics.checkNotNullParameter(str, "name");
        return false;
    }

    @Override
    public boolean canDelete(DirEntry dirEntry) {
        Intrinsics.checkNotNullParameter(dirEntry, "de");
        return false;
    }

    @Override
    public boolean canCreateDir(DirEntry dirEntry) {
        Intrinsics.checkNotNullParameter(dirEntry, "parent");
        return false;
    }

    @Override
    public boolean canMove(ListEntry listEntry) {
        Intrinsics.checkNotNullParameter(listEntry, "le");
        return false;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    /**
     * Refuses for any entry, whatever the flag.
     */
    public boolean canDelete2(ListEntry listEntry, boolean flag) {
        Intrinsics.checkNotNullParameter(listEntry, "le");
        return false;
    }

    public boolean canCreateFile(DirEntry dirEntry, String str, boolean flag) {
        Intrinsics.checkNotNullParameter(dirEntry, "parent");
        Intrinsics.checkNotNullParameter(str, "name");
        return false;
    }

    @Override
    public boolean canCopy(ListEntry listEntry) {
        Intrinsics.checkNotNullParameter(listEntry, "le");
        return false;
    }

    public ReadOnlyFileSystem(App app, int icon) {
        // super runs before the null check, so a null app reaches ArchiveFileSystem before the
        // named check here.
        super(app, icon);
        Intrinsics.checkNotNullParameter(app, "a");
    }
}
