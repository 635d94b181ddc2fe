/*
 * Provides single-byte reads on top of a subclass's array read, so subclasses only need to supply
 * read(byte[], int, int).
 */
package com.selrevan.unrar;

import kotlin.jvm.internal.Intrinsics;
import java.io.IOException;
import java.io.InputStream;

public abstract class SingleByteInputStream extends InputStream {
    private final byte[] singleByteBuffer = new byte[1];

    @Override
    public final int read() throws IOException {
        // Masks the byte to 0-255, so a byte 0xFF returns 255 rather than -1; a count other than
        // 1, including 0, yields -1.
        return read(this.singleByteBuffer) == 1 ? this.singleByteBuffer[0] & 255 : -1;
    }

    @Override
    public final int read(byte[] b) throws IOException {
        Intrinsics.checkNotNullParameter(b, "b");
        return super.read(b);
    }
}
