/*
 * Streams an entry's bytes into the write end of the pipe that FileContentProvider.openFile
 * creates through openPipeHelper, for entries it can't open as a plain file. When the cursor given
 * at construction is a TrackedEntryCursor, its open count is raised for the length of the copy, so
 * removeExpiredLinks keeps that link while data flows. The count is lowered again, after a touch,
 * once the copy ends or fails.
 */
package com.elnerel.Xplorf;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.selrevan.util.CommonUtilsKt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

final class ContentPipeWriter<T> implements ContentProvider.PipeDataWriter<BaseFileProvider.EntryCursor> {
    final BaseFileProvider.EntryCursor cursor;

    ContentPipeWriter(BaseFileProvider.EntryCursor entryCursor) {
        this.cursor = entryCursor;
    }

    @Override
    public final void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle bundle, BaseFileProvider.EntryCursor entryCursor) {
        Intrinsics.checkNotNullParameter(output, "output");
        Intrinsics.checkNotNullParameter(uri, "<anonymous parameter 1>");
        Intrinsics.checkNotNullParameter(mimeType, "<anonymous parameter 2>");
        // Only TrackedEntryCursor instances, the kind createUri stores for le links, take part in
        // counting; other cursors are copied without it.
        BaseFileProvider.TrackedEntryCursor tracked = this.cursor instanceof BaseFileProvider.TrackedEntryCursor ? (BaseFileProvider.TrackedEntryCursor) this.cursor : null;
        if (tracked != null) {
            synchronized (tracked) {
                tracked.setOpenCount(tracked.getOpenCount() + 1);
            }
        }
        try {
            FileOutputStream out = new FileOutputStream(output.getFileDescriptor());
            try {
                Intrinsics.checkNotNull(entryCursor);
                InputStream in = entryCursor.openStream();
                try {
                    // 8192 is the default copy buffer size
                    ByteStreamsKt.copyTo(in, out, 8192);
                } catch (Throwable t) {
                    CloseableKt.closeFinally(in, t);
                    throw t;
                }
                CloseableKt.closeFinally(in, null);
            } catch (Throwable t) {
                CloseableKt.closeFinally(out, t);
                throw t;
            }
            CloseableKt.closeFinally(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the count taken above is always given back and
            // the pipe descriptor is always closed.
            if (tracked != null) {
                synchronized (tracked) {
                    tracked.touch();
                    tracked.setOpenCount(tracked.getOpenCount() - 1);
                }
            }
            CommonUtilsKt.closeSliently(output);
        }
    }
}
