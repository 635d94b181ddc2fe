/*
 * Presents one gzip-compressed file as a read-only folder holding a single entry, its decompressed
 * content. Listing names that entry with beforeLastDot applied to the archive's name and picks a
 * MIME type from that name's extension. It then either nests a TarFileSystem root for tar content
 * or makes a plain FileEntry whose size comes from the gzip trailer. Every read decompresses from
 * the start of archiveFile.
 */
package com.elnerel.Xplorf.FileSystem;

import android.net.Uri;

import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ArchiveListEntry;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.ralrevel.MimeTypes;
import com.selrevan.util.CommonUtilsKt;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class GzipFileSystem extends ReadOnlyFileSystem {
    private final String displayName = "gzip";
    /**
     * The compressed file on the outer file system. Its uid string is passed to buildUri for every
     * uid made here, and its size decides whether the trailer can be read.
     */
    private final FileEntry archiveFile;

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    private final String uidScheme = "gzip";

    @Override
    public String getScheme() {
        return this.uidScheme;
    }

    @Override
    public Uri getUid(ListEntry le) {
        Intrinsics.checkNotNullParameter(le, "le");
        return buildUri(le, null, this.archiveFile.getUidString());
    }

    @Override
    protected void listDirectory(DirListing dirListing) {
        try {
            Intrinsics.checkNotNullParameter(dirListing, "lister");
            getApp().logEvent("Gzip", null);
            dirListing.resetPath("");
            String afterLastDot = CommonUtilsKt.beforeLastDot(archiveFile.getName2());
            String mimeType = MimeTypes.INSTANCE.mimeForExtension(getApp().mapExtension(CommonUtilsKt.fileExtensionLowerCase(afterLastDot)));
            // When the inner name has no known type but a filter is set, a parent GzipEntry typed
            // application/x-gtar-compressed marks the content as tar.
            if (mimeType == null && dirListing.getHasFilter()) {
                DirEntry parentDir = dirListing.getParentDir();
                ArchiveListEntry parentEntry = (GzipEntry) (!(parentDir instanceof GzipEntry) ? null : parentDir);
                if (Intrinsics.areEqual(parentEntry != null ? parentEntry.getMimeType() : null, "application/x-gtar-compressed")) {
                    mimeType = "application/x-tar";
                }
            }
            ListEntry archiveEntry;
            // Tar content becomes a browsable TarFileSystem root only when a filter is set;
            // otherwise the content is one file of size -1 until the trailer is read.
            if (dirListing.getHasFilter() && Intrinsics.areEqual(mimeType, "application/x-tar")) {
                ArchiveListEntry tarEntry = new TarFileSystem(this, afterLastDot, -1L).createRootEntry(dirListing.getParentDir().getLength());
                archiveEntry = tarEntry;
                tarEntry.setMimeType(mimeType);
            } else {
                FileEntry fileEntry = new FileEntry(this);
                archiveEntry = fileEntry;
                fileEntry.setSize(-1L);
                fileEntry.setTime(dirListing.getParentDir().getLength());
                fileEntry.setMimeType(mimeType);
                long size = archiveFile.getSize();
                // The trailer is read only when the file holds at least 4 bytes and its size fits
                // an int; otherwise the size stays -1.
                if (4 <= size && Integer.MAX_VALUE >= size) {
                    // The last 4 bytes of a gzip file hold the uncompressed size, little-endian.
                    InputStream openStreamAt = archiveFile.openStreamAt(archiveFile.getSize() - 4);
                    try {
                        // readInt reads big-endian, so reverseBytes restores the order and the
                        // mask keeps the value unsigned. Trailer bytes 10 27 00 00 give
                        // 0x10270000, reversed to 0x00002710, a size of 10000; bytes FF FF FF FF
                        // give 4294967295 instead of -1.
                        fileEntry.setSize(Integer.reverseBytes(new DataInputStream(openStreamAt).readInt()) & 0xffffffffL);
                        Unit unit = Unit.INSTANCE;
                    } catch (Throwable e) {
                        // The stream is closed with the original error attached before that error
                        // propagates; on success it is closed below.
                        try {
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(openStreamAt, e);
                        }
                    }
                    CloseableKt.closeFinally(openStreamAt, null);
                }
            }
            dirListing.addNamedEntry(archiveEntry, afterLastDot);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public InputStream openInputStreamByPath(DirEntry dirEntry, String str) throws IOException {
        Intrinsics.checkNotNullParameter(dirEntry, "parentDir");
        Intrinsics.checkNotNullParameter(str, "fullPath");
        // The path is not used, because the only content is the single decompressed stream.
        return openInputStream(dirEntry, 0);
    }

    @Override
    public ArchiveListEntry createRootEntry(long length) {
        return new GzipEntry(this, length);
    }

    @Override
    public InputStream openInputStreamAt(ListEntry le, int pos) throws IOException {
        Intrinsics.checkNotNullParameter(le, "le");
        // pos is ignored and each call opens archiveFile again, so every stream starts at
        // decompressed byte 0. The lock on this file system covers only the opening.
        synchronized(this) {
            InputStream openStream = archiveFile.openStream();
            return new GZIPInputStream(openStream);
        }
    }

    public GzipFileSystem(BaseFileSystem fileSystem, String fullPath, long size) {
        super(fileSystem.getApp(), R.drawable.le_gzip);
        Intrinsics.checkNotNullParameter(fileSystem, "fs");
        Intrinsics.checkNotNullParameter(fullPath, "fullPath");
        this.archiveFile = new FileEntry(fileSystem);
        archiveFile.setSize(size);
        archiveFile.setPath(fullPath);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final class GzipEntry extends ArchiveListEntry {
        public GzipEntry(ArchiveFileSystem fileSystem, long length) {
            super(fileSystem, length);
            Intrinsics.checkNotNullParameter(fileSystem, "fs");
            setIconRes(fileSystem.getIcon());
        }
    }
}
