/*
 * Reads a long from a given column index of the cursor captured at construction and ignores the
 * receiver passed to invoke. listDirectory uses it for the last-modified column.
 */
package com.elnerel.Xplorf.FileSystem;

import android.database.Cursor;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class LastModifiedColumnReader extends Lambda<Long> implements Function2<Cursor, Integer, Long> {
    final Cursor cursor;

    LastModifiedColumnReader(Cursor cursor) {
        super(2);
        this.cursor = cursor;
    }

    public final long getLongAt(Cursor receiver, int idx) {
        return cursor.getLong(idx);
    }

    @Override
    public Long invoke(Cursor receiver, Integer num) {
        return getLongAt(receiver, num);
    }
}
