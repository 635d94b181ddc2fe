/*
 * Reads from a wrapped stream but stops after size bytes, counting size down as data arrives.
 */
package com.selrevan.unrar;

import java.io.IOException;
import java.io.InputStream;
import kotlin.jvm.internal.Intrinsics;

public final class LimitedInputStream extends SingleByteInputStream {
    private final InputStream s;
    private long size;

    public LimitedInputStream(InputStream s, long size) {
        super();
        Intrinsics.checkNotNullParameter(s, "s");
        this.s = s;
        this.size = size;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(size, s.available());
    }

    @Override
    public void close() throws IOException {
        s.close();
    }

    @Override
    public int read(byte[] buf, int start, int i) throws IOException {
        Intrinsics.checkNotNullParameter(buf, "buf");
        if (size <= 0) {
            return -1;
        }
        // Asks for no more than what is left; the min is taken in long before the cast, so the
        // request fits in an int.
        int n = s.read(buf, start, (int) Math.min(size, i));
        // Once the wrapped stream ends, size drops to zero, so every later read returns -1 without
        // calling it.
        if (n == -1) size = 0;
        else size -= n;
        return n;
    }
}
