/*
 * Base for file systems reached through the "file" scheme, working on paths with java.io.File. It
 * answers yes to every permission check shown and reads times and sizes from disk into entries. It
 * maps a URI to a DirEntry or FileEntry by its trailing slash and builds entries for full paths.
 * Subclasses supply the path operations left abstract: directory tests, renames, sizes and the
 * writable flag.
 */
package com.elnerel.Xplorf.FileSystem;

import android.net.Uri;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.entry.ApkFile;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.selrevan.util.CommonUtilsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class LocalFileSystem extends BaseFileSystem {
    private final String uidScheme = "file";

    @Override
    public String getScheme() {
        return this.uidScheme;
    }

    public abstract boolean isDirectory2(String str) throws IOException;

    public abstract boolean renameFile(String str, String str2) throws IOException;

    @Override
    public void updateMetadata(ListEntry listEntry) {
        Intrinsics.checkNotNullParameter(listEntry, "le");
        File file = new File(listEntry.getPath2());
        if (listEntry instanceof DirEntry) {
            ((DirEntry)listEntry).setLength(file.lastModified());
        } else if (listEntry instanceof FileEntry) {
            FileEntry fileEntry = (FileEntry)listEntry;
            fileEntry.setTime(file.lastModified());
            fileEntry.setSize(file.length());
        }
    }

    @Override
    public boolean hasDirectFileAccess(ListEntry listEntry) {
        Intrinsics.checkNotNullParameter(listEntry, "le");
        return true;
    }

    @Override
    public boolean isValidName(DirEntry dirEntry, String str) {
        Intrinsics.checkNotNullParameter(dirEntry, "parent");
        Intrinsics.checkNotNullParameter(str, "name");
        // A name is valid only if the base rules accept it and nothing already exists at that
        // child path.
        return super.isValidName(dirEntry, str) && !fileExists(dirEntry.childPath(str));
    }

    public boolean fileExists(String str) {
        Intrinsics.checkNotNullParameter(str, "path");
        return new File(str).exists();
    }

    @Override
    public boolean canDelete(DirEntry dirEntry) {
        Intrinsics.checkNotNullParameter(dirEntry, "de");
        return true;
    }

    @Override
    public boolean canCreateDir(DirEntry dirEntry) {
        Intrinsics.checkNotNullParameter(dirEntry, "parent");
        return true;
    }

    @Override
    public boolean supportsRoot() {
        return true;
    }

    @Override
    public boolean canMove(ListEntry listEntry) {
        Intrinsics.checkNotNullParameter(listEntry, "le");
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean canList(DirEntry dirEntry) {
        Intrinsics.checkNotNullParameter(dirEntry, "de");
        return true;
    }

    @Override
    public InputStream openStreamFromPosition(ListEntry listEntry, long position) {
        try {
            Intrinsics.checkNotNullParameter(listEntry, "le");
            // Opens from the start and then skips position bytes, so the cost grows with position.
            InputStream openInputStreamAtDefaults = openInputStream(listEntry, 0);
            CommonUtilsKt.skipFully(openInputStreamAtDefaults, position);
            return openInputStreamAtDefaults;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public FileEntry newEntry(String str) {
        Intrinsics.checkNotNullParameter(str, "fullPath");
        try {
            // Any failure building the ApkFile is printed and falls back to a bare FileEntry whose
            // path is not set here.
            return new ApkFile(this, getApp(), str, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            return new FileEntry(this);
        }
    }

    public final DirEntry newDirEntry(String str) {
        Intrinsics.checkNotNullParameter(str, "fullPath");
        DirEntry dirEntry = new DirEntry(this);
        dirEntry.setPath(str);
        return dirEntry;
    }

    public abstract boolean setWritable(String str, boolean writable);

    public final OutputStream openOutputStream(String str, String str2) {
        try {
            Intrinsics.checkNotNullParameter(str, "path");
            Intrinsics.checkNotNullParameter(str2, "name");
            DirEntry dirEntry = new DirEntry(this);
            dirEntry.setPath(str);
            // The DirEntry exists only to carry the parent path. The file named name is created
            // under it, with 0 and null passed for the remaining arguments.
            return createNewOutputStream(dirEntry, str2, 0L, null);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public abstract long getFileSize(String str);

    public final FileEntry newFileEntry(String str) {
        Intrinsics.checkNotNullParameter(str, "fullPath");
        FileEntry fileEntry = new FileEntry(this);
        fileEntry.setPath(str);
        // The parent is built from the path prefix and flagged as not having known contents, since
        // only this one child was made for it. Metadata is read last, once the path is set.
        DirEntry dirEntry = newDirEntry(fileEntry.getPathPrefix());
        dirEntry.setContentsKnown(false);
        fileEntry.setParent(dirEntry);
        updateMetadata(fileEntry);
        return fileEntry;
    }

    @Override
    public ListEntry resolveUri(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        String pathNotNull = CommonUtilsKt.getPathNotNull(uri);
        ListEntry dirEntry;
        // A trailing slash chooses a directory: "/sdcard/Download/" gives a DirEntry with path
        // "/sdcard/Download", and "/sdcard/a.txt" gives a FileEntry. trimEnd removes every
        // trailing slash, so "/" gives a DirEntry with an empty path.
        if (StringsKt.endsWith(pathNotNull, '/', false)) {
            dirEntry = new DirEntry(this);
        } else {
            dirEntry = new FileEntry(this);
        }
        ListEntry listEntry = dirEntry;
        listEntry.setPath(StringsKt.trimEnd(pathNotNull, new char[]{'/'}));
        return listEntry;
    }

    @Override
    public boolean canRename(DirEntry dirEntry) {
        Intrinsics.checkNotNullParameter(dirEntry, "de");
        return true;
    }

    @Override
    public boolean canPaste(DirEntry dirEntry) {
        Intrinsics.checkNotNullParameter(dirEntry, "de");
        return true;
    }

    public LocalFileSystem(App app) {
        super(app);
        Intrinsics.checkNotNullParameter(app, "a");
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
