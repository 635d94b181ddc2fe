package com.selrevan.unrar;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * A cursor over a growable buffer that is filled from an input stream.
 * It also gives the `CRC16` and `CRC32` of the buffered data.
 */
public final class ArchiveReader extends InputStream {
    private final InputStream source;
    private byte[] buffer;
    private int pos;
    private int end;
    private int varintEnd;

    public ArchiveReader(InputStream file) {
        super();
        Intrinsics.checkNotNullParameter(file, "file");
        source = file;
        buffer = new byte[128];
    }

    private int nextByte() {
        return buffer[pos++] & 0xFF; // "& 0xFF" to get unsigned value
    }

    private int copyFromBuffer(byte[] dst, int n) {
        int available = Math.min(remaining(), n);
        if (available > 0)
            System.arraycopy(this.buffer, this.pos, dst, 0, available);
        if (n > available)
            ArraysKt.fill(dst, (byte) 0, available, dst.length);
        pos += available;
        return available;
    }

    public final int remaining() {
        return end - pos;
    }

    public final int getPos() {
        return pos;
    }

    public final int getEnd() {
        return end;
    }

    public final long readVarint() throws EOFException {
        long v = 0;
        // ULEB128 encoding
        int shift = 0;
        while (true) {
            int b = readByte();
            v += ((long) b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                varintEnd = pos;
                return v;
            }
            shift += 7;
            if (pos >= end || shift >= 64) break;
        }
        throw new EOFException();
    }

    public final int readVarintInt() throws IOException {
        Long v = readVarint();
        if (!(v < Integer.MAX_VALUE)) {
            v = null;
        }
        if (v != null) {
            return (int) ((long) v);
        }
        throw new IOException("V overflow");
    }

    /**
     * Returns how many bytes were read up to the end of the last variable-length value.
     */
    public final int readVIntCount() {
        return varintEnd;
    }

    public final int crc16(boolean current) {
        if (end <= 2) return 0;
        return (~Crc32Util.update$default(buffer, 2,
                (current ? pos : end) - 2, 0, 8, null)) & 0xFFFF;
    }

    public final int crc32() {
        if (end <= 4) return (int) 0xFFFFFFFFL;
        return ~Crc32Util.update$default(buffer, 4, end - 4, 0, 8, null);
    }

    /**
     * Reads a single byte from the buffer and returns its unsigned value (0-255).
     * Throws if no bytes are available
     */
    public final int readByte() throws EOFException {
        if (pos >= end) throw new EOFException();
        return nextByte();
    }

    /**
     * Reads 2 bytes from the buffer in little-endian order and returns their value (unsigned).
     */
    public final int readShort() throws EOFException {
        // Check if there is enough data (2 bytes)
        if (pos + 2 > end) throw new EOFException();
        return nextByte() + (nextByte() << 8);
    }

    /**
     * Reads 4 bytes from the buffer in little-endian order and returns their value (signed).
     */
    public final int readInt() throws EOFException {
        // Check if there is enough data (4 bytes)
        if (pos + 4 > end) throw new EOFException();
        return readShort() + (readShort() << 16);
    }

    public Void rejectRead() {
        throw new IllegalStateException();
    }


    /**
     * Reads 4bytes from the buffer in little-endian order and returns their value (unsigned).
     */
    public final long readUnsignedInt() throws EOFException {
        return ((long) readInt() & 0xffffffffL);
    }

    public final void fill(int length) throws IOException {
        if (this.buffer.length < this.end + length) {
            this.buffer = Arrays.copyOf(this.buffer, (this.end + length) * 2);
        }
        StreamUtil.readFully(source, this.buffer, this.end, length);
        this.end += length;
    }

    public final void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public int read() {
        rejectRead();
        throw null;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(b, "b");
        return source.read(b, off, len);
    }

    public final byte[] readBytes(int len) {
        byte[] ret = new byte[len];
        copyFromBuffer(ret, len);
        return ret;
    }

}
