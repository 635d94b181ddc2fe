package com.elnerel.Xplorf.FileSystem;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.jvm.internal.Intrinsics;

/**
 * Archive file systems that refuse every change: creating, deleting, moving and copying all answer
 * false.
 */
public abstract class ReadOnlyFileSystem extends ArchiveFileSystem {
    @Override
    public boolean canCreateFolder(DirEntry dirEntry, String str) {
        Intrinsics.e(dirEntry, "parentDir");
        Intrinsics.e(str, "name");
        return false;
    }

    @Override
    public boolean canDelete(DirEntry dirEntry) {
        Intrinsics.e(dirEntry, "de");
        return false;
    }

    @Override
    public boolean canCreateDir(DirEntry dirEntry) {
        Intrinsics.e(dirEntry, "parent");
        return false;
    }

    @Override
    public boolean canMove(ListEntry listEntry) {
        Intrinsics.e(listEntry, "le");
        return false;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean canDelete2(ListEntry listEntry, boolean flag) {
        Intrinsics.e(listEntry, "le");
        return false;
    }

    @Override
    public boolean canCreateFile(DirEntry dirEntry, String str, boolean flag) {
        Intrinsics.e(dirEntry, "parent");
        Intrinsics.e(str, "name");
        return false;
    }

    @Override
    public boolean canCopy(ListEntry listEntry) {
        Intrinsics.e(listEntry, "le");
        return false;
    }

    public ReadOnlyFileSystem(App app, int icon) {
        super(app, icon);
        Intrinsics.e(app, "a");
    }
}
