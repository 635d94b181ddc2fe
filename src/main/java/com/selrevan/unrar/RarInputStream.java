/*
 * Exposes decompressed file data as an InputStream: read hands each request to an UnpackTables
 * decoder that pulls packed bytes from the given stream. The decoder is either passed in and reset
 * for this file, or built here from the header.
 */
package com.selrevan.unrar;

import java.io.IOException;
import java.io.InputStream;
import kotlin.jvm.internal.Intrinsics;

public final class RarInputStream extends SingleByteInputStream {

    private final UnpackTables unpacker;
    private final InputStream input;
    private final boolean closeUnpacker;

    public RarInputStream(FileHeader f, InputStream s,
                          UnpackTables unpacker, boolean closeUnpacker) throws IOException {
        super();
        Intrinsics.checkNotNullParameter(f, "f");
        Intrinsics.checkNotNullParameter(s, "s");
        this.input = s;
        this.closeUnpacker = closeUnpacker;
        if (unpacker != null) {
            this.unpacker = unpacker;
        } else {
            // pick the unpacker for the file's unpack version
            this.unpacker = switch (f.getHostOs()) {
                case 29 -> new Unpack29(f, s);
                case 20 -> new Unpack20(f, s);
                case 50 -> new Rar5Unpacker(f, s);
                default -> throw new IOException("Unsupported version: " + f.getHostOs());
            };
        }
        // Tests the parameter, not the field, so only a passed-in decoder is reset; one built
        // above is not.
        if (unpacker != null) {
            unpacker.reset(f, s);
        }
    }

    public final UnpackTables getUnpacker() {
        return this.unpacker;
    }

    @Override
    public int available() throws IOException {
        return this.input.available() + this.unpacker.available();
    }

    @Override
    public void close() throws IOException {
        // The decoder is closed only when closeUnpacker is set, so a passed-in decoder can stay
        // open for another file; the input is closed every time.
        if (closeUnpacker) this.unpacker.close();
        this.input.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(buf, "buf");
        // Can return fewer than len bytes, since readInto copies from one queued block per call,
        // and returns -1 once the decoder has no more output.
        return this.unpacker.readInto(buf, off, len);
    }
}
