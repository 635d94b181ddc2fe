/*
 * Static helpers that repeat InputStream read or skip until exactly the requested count is done,
 * turning an early end of stream into EOFException.
 */
package com.selrevan.unrar;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import kotlin.jvm.internal.Intrinsics;

public final class StreamUtil {

    /**
     * Allocates len bytes and fills all of them; mask 6 makes the offset 0 and the length the
     * array size.
     */
    public static final byte[] readBuffer(InputStream is, int len) throws IOException {
        Intrinsics.checkNotNullParameter(is, "$this$readBuffer");
        byte[] buf = new byte[len];
        StreamUtil.readFully$default(is, buf, 0, 0, 6, null);
        return buf;
    }

    public static final void readFully(InputStream is, byte[] buf,
                                       int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(is, "$this$readFully");
        Intrinsics.checkNotNullParameter(buf, "buf");
        // A read can return fewer bytes than asked, so the loop keeps reading and moves off
        // forward until len reaches zero.
        while (len > 0) {
            int n = is.read(buf, off, len);
            if (n == -1) throw new EOFException();
            len -= n;
            off += n;
        }
    }

    public static final void skipFully(InputStream is, long n) throws IOException {
        Intrinsics.checkNotNullParameter(is, "$this$skipFully");
        while (n > 0) {
            long i = is.skip(n);
            // A skip of zero or less is taken as end of data, which also ends a loop that would
            // otherwise make no progress.
            if (i <= 0) throw new EOFException();
            n -= i;
        }
    }

    /**
     * Mask bit 2 replaces the offset with 0 and bit 4 replaces the length with the array size;
     * other bits are ignored.
     */
    public static /* synthetic */ void readFully$default(InputStream inputStream, byte[] bArr, int i, int i2,
                                                  int i3, Object obj) throws IOException {
        if ((i3 & 2) != 0)
            i = 0;
        if ((i3 & 4) != 0)
            i2 = bArr.length;
        readFully(inputStream, bArr, i, i2);
    }
}
