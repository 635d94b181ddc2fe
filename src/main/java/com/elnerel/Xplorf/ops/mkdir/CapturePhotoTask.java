/*
 * Background task that copies a local file, here the captured photo, into a directory entry under
 * the same file name. It reads the file with a FileInputStream and writes through the file
 * system's createNewOutputStream. currentItem starts as the target directory and follows it when
 * onEntryReplaced swaps in a new entry. On success the task is cleared from that entry and the
 * entry is refreshed in the pane so the new file shows.
 */
package com.elnerel.Xplorf.ops.mkdir;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.PaneManager;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.ops.CopyToTempOperation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public final class CapturePhotoTask extends CopyToTempOperation {
    private final File file;
    private final DirEntry dir;
    /**
     * Byte count passed to createNewOutputStream; the caller also passes the same value as size to
     * the superclass.
     */
    private final long length;
    private final Pane pane;
    private DirEntry currentItem;
    private final String fileName;

    CapturePhotoTask(File file, DirEntry dir, long length, Pane pane, Browser browser, PaneManager paneManager, long size, boolean skipWithoutAsking) {
        super(paneManager, size, skipWithoutAsking);
        this.file = file;
        this.dir = dir;
        this.length = length;
        this.pane = pane;
        currentItem = dir;
        this.fileName = file.getName();
    }

    protected String getFileName() {
        return fileName;
    }

    @Override
    protected FileInputStream openInput() throws FileNotFoundException {
        File source = file;
        return new FileInputStream(source);
    }

    @Override
    public void onEntryReplaced(ListEntry newEntry) {
        Intrinsics.checkNotNullParameter(newEntry, "newEntry");
        super.onEntryReplaced(newEntry);
        // The replacement must be a DirEntry, or this cast throws ClassCastException.
        currentItem = (DirEntry) newEntry;
    }

    @Override
    protected void onCopySucceeded() {
        currentItem.clearBackgroundTask(pane);
        Pane pane2 = pane;
        DirEntry entry = currentItem;
        entry.refresh(pane2, false);
    }

    @Override
    protected OutputStream openOutput() throws IOException {
        // The stream is opened on the current entry's resolved file system but still targets the
        // original dir.
        return currentItem.resolveFileSystem().createNewOutputStream(dir, getFileName(), length, null);
    }
}
