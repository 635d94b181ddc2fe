/*
 * A file system with the "dummy" scheme that can do nothing. Every capability check shown here
 * returns false after checking its arguments for null, isWritable is false, and listing a
 * directory throws IllegalStateException. It refuses the same set of operations as
 * ReadOnlyFileSystem, but extends BaseFileSystem directly, so it has no archive icon or root
 * entry.
 */
package com.elnerel.Xplorf.FileSystem;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.jvm.internal.Intrinsics;

public class DummyFileSystem extends BaseFileSystem {
    private final String displayName = "Dummy";

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public String getScheme() {
        return "dummy";
    }

    public DummyFileSystem(App app) {
        super(app);
        Intrinsics.checkNotNullParameter(app, "app");
    }

    @Override
    protected void listDirectory(DirListing dirListing) {
        // Every listing fails here, so callers must not open entries that belong to this file
        // system. The null check still runs first, so a null lister gets the null-argument error
        // instead.
        Intrinsics.checkNotNullParameter(dirListing, "lister");
        throw new IllegalStateException("Not implemented".toString());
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

    @Override
    public boolean canCopy(ListEntry listEntry) {
        Intrinsics.checkNotNullParameter(listEntry, "le");
        return false;
    }

    public boolean canDelete2(ListEntry listEntry, boolean flag) {
        Intrinsics.checkNotNullParameter(listEntry, "le");
        return false;
    }

    public boolean canCreateFolder(DirEntry dirEntry, String str) {
        Intrinsics.checkNotNullParameter(dirEntry, "parentDir");
        Intrinsics.checkNotNullParameter(str, "name");
        return false;
    }

    public boolean canCreateFile(DirEntry dirEntry, String str, boolean flag) {
        Intrinsics.checkNotNullParameter(dirEntry, "parent");
        Intrinsics.checkNotNullParameter(str, "name");
        return false;
    }
}
