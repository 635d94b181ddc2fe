/*
 * Shared base for the LZ unpackers. It keeps a four-entry history of recent match distances in the
 * repeat table and queues window bytes as pending output through addPending. writeLimited caps
 * every write at the remaining unpack size using readCount. copyWrapped splits a window range that
 * wraps past the window end into two writes. The LittleEndianIo helper reads and writes 32-bit
 * little-endian integers in byte arrays.
 */
package com.selrevan.unrar;

import java.io.InputStream;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the LZ unpackers: keeps the distance history and writes the window to the output.
 */
public abstract class LzUnpacker extends UnpackTables {
    public LzUnpacker(@NotNull FileHeader f, @NotNull InputStream s) {
        super(f, s);
    }

    /**
     * The newest distance goes to slot 0, the three older ones shift up, and the one in slot 3 is
     * dropped.
     */
    final protected void pushDistance(final int distance) {
        getRepeatTable()[3] = getRepeatTable()[2];
        getRepeatTable()[2] = getRepeatTable()[1];
        getRepeatTable()[1] = getRepeatTable()[0];
        getRepeatTable()[0] = distance;
    }

    @NotNull
    public static final LzUnpacker.LittleEndianIo io = new LittleEndianIo();

    /**
     * Writes window bytes to the output, but no more than the destination size still allows.
     */
    private void writeLimited(final int destPos, final int length) {
        if (getReadCount() >= getUnpackSize()) {
            return;
        } else {
            // Clips the write to what remains: unpackSize 100, readCount 90 and length 20 queue 10
            // bytes.
            int toWrite = (int) Math.min(length, getUnpackSize() - getReadCount());
            addPending(getWindow(), destPos, toWrite);
            setReadCount(getReadCount() + length);
        }
    }

    final protected void copyWrapped(final int ofs, final int count) {
        // A count below ofs means the range wraps, so it writes from ofs to the window end and
        // then from 0 up to count.
        if (count < ofs) {
            writeLimited(ofs, getWindow().length - ofs);
            writeLimited(0, count);
            return;
        } else {
            writeLimited(ofs, count - ofs);
        }
    }

    /**
     * Companion containing little endian IO helpers.
     */
    public static final class LittleEndianIo {
        private LittleEndianIo() {
        }

        public final int readIntLE(@NotNull final byte[] buf, final int ofs) {
            // Lowest byte first, so bytes 01 02 00 00 give 513.
            return (UnpackTables.TABLES.toUnsigned(buf[ofs]))
                    + (UnpackTables.TABLES.toUnsigned(buf[ofs + 1]) << 8)
                    + (UnpackTables.TABLES.toUnsigned(buf[ofs + 2]) << 16)
                    + (UnpackTables.TABLES.toUnsigned(buf[ofs + 3]) << 24);
        }

        public final void writeIntLE(final int value, @NotNull final byte[] buf, final int ofs) {
            buf[ofs] = (byte) value;
            buf[ofs + 1] = (byte) (value >>> 8);
            buf[ofs + 2] = (byte) (value >>> 16);
            buf[ofs + 3] = (byte) (value >>> 24);
        }
    }
}
