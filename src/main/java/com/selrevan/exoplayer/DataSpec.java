/*
 * Immutable description of a read: a URI that is never null, a non-negative start position, and a
 * length that is positive or -1.
 */
package com.selrevan.exoplayer;

import android.net.Uri;

import com.selrevan.exoplayer.Assertions;

public final class DataSpec {
    public final long length;
    public final long position;
    public final Uri uri;

    public DataSpec(Uri uri, long j, long j2) {
        this(uri, j, j, j2);
    }

    private DataSpec(Uri uri, long j, long j2, long j3) {
        boolean z = true;
        Assertions.checkArgument(j >= 0);
        Assertions.checkArgument(j2 >= 0);
        // A length of exactly -1 or any positive value passes; 0 gives 0 != -1, which is true, so
        // z becomes false, and -2 fails the same way.
        if (j3 <= 0 ? j3 != -1 : false) {
            z = false;
        }
        Assertions.checkArgument(z);
        uri = uri == null ? Uri.EMPTY : uri;
        this.uri = uri;
        this.position = j2;
        this.length = j3;
    }
}
