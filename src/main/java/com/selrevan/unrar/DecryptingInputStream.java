/*
 * Decrypts a stream in 16-byte blocks as it is read. Reads of at least 16 bytes are served
 * directly as the largest whole-block multiple. Smaller reads decrypt one block into an internal
 * buffer and hand it out over later calls. Buffered plaintext is always served before anything new
 * is read, which keeps the bytes in order.
 */
package com.selrevan.unrar;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends SingleByteInputStream {
    private int pending;
    private final InputStream source;
    private final Decryptor cipher;
    private final byte[] block;

    public DecryptingInputStream(InputStream s, Decryptor crypt) {
        super();
        Intrinsics.checkNotNullParameter(s, "s");
        Intrinsics.checkNotNullParameter(crypt, "crypt");
        this.source = s;
        this.cipher = crypt;
        this.block = new byte[16];
    }

    @Override
    public int available() throws IOException {
        return this.source.available();
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(buf, "buf");
        int count;
        if (this.pending != 0) {
            // serve leftover bytes of the last decrypted block
            count = Math.min(this.pending, len);
            ArraysKt.copyInto(this.block, buf, off, 0, count);
            this.pending -= count;
            // Moves the unread tail to the front: with 16 bytes pending and len 5, bytes 0-4 are
            // served, 11 remain, and bytes 5-15 move down to 0-10.
            ArraysKt.copyInto(this.block, this.block, 0, count, this.pending + count);
        } else {
            int blocks = len / 16;
            if (blocks == 0) {
                // request smaller than a block: decrypt one block into the buffer first
                this.read(this.block, 0, 16);
                this.pending = 16;
                count = this.read(buf, off, len);
            } else {
                // A 40-byte request gives two blocks and returns 32, leaving the other 8 bytes for
                // a later call.
                count = blocks * 16;
                StreamUtil.readFully(this.source, buf, off, count);
                this.cipher.decrypt(buf, off, count);
            }
        }

        return count;
    }
}
