/*
 * Reads a string from a given column index of the cursor captured at construction and ignores the
 * receiver passed to invoke. UriBuilder uses it for every text column.
 */
package com.elnerel.Xplorf.FileSystem;

import android.database.Cursor;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class StringColumnReader extends Lambda<String> implements Function2<Cursor, Integer, String> {
    final Cursor cursor;

    StringColumnReader(Cursor cursor) {
        super(2);
        this.cursor = cursor;
    }

    public final String getStringAt(Cursor receiver, int idx) {
        return cursor.getString(idx);
    }

    @Override
    public String invoke(Cursor receiver, Integer num) {
        return getStringAt(receiver, num);
    }
}
