/*
 * Tracks a read position, in whole bytes plus 0 to 7 bits, over a fixed byte array that other code
 * fills through getBuffer. The peek methods read ahead from that position without moving it, and
 * advance then consumes the bits a decoder found it used.
 */
package com.selrevan.unrar;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BitInput {
    public static final ByteOps Companion = new ByteOps(null);
    private final byte[] buffer = new byte[32771];
    private int bytePos;
    private int bitPos;

    public BitInput() {
        reset();
    }

    private static int toUnsigned(byte b) {
        return Companion.unsignedValue(b);
    }

    /**
     * Carries whole bytes out of the bit offset: at bitPos 5, advancing by 6 gives 11, so bytePos
     * grows by 1 and bitPos becomes 3.
     */
    public final void advance(int n) {
        int nPos = bitPos + n;
        bytePos += nPos >>> 3;
        bitPos = nPos & 7;
    }

    public final int getBytePos() {
        return bytePos;
    }

    public final int getBitPos() {
        return bitPos;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Joins three bytes big-endian into 24 bits, drops the low 8 - bitPos bits and keeps 16, so
     * the result is the next 16 unread bits with the first one highest.
     */
    public final int peek16() {
        return (((toUnsigned(buffer[bytePos]) << 16)
                | (toUnsigned(buffer[bytePos + 1]) << 8)
                | toUnsigned(buffer[bytePos + 2]))
                >>> (8 - bitPos))
                & '\uffff';
    }

    /**
     * Shifts four bytes left by bitPos and fills the freed low bits from the top of the fifth
     * byte; at bitPos 0 the fifth byte shifts out entirely.
     */
    public final int peek32() {
        return (((toUnsigned(buffer[bytePos]) << 24)
                | (toUnsigned(buffer[bytePos + 1]) << 16)
                | (toUnsigned(buffer[bytePos + 2]) << 8)
                | toUnsigned(buffer[bytePos + 3]))
                << bitPos)
                | (toUnsigned(buffer[bytePos + 4]) >>> (8 - bitPos));
    }

    public final boolean isOverflow(int advance) {
        return bytePos + advance >= 32768;
    }

    public final void reset() {
        bitPos = 0;
        bytePos = 0;
    }

    public final void setBytePos(int pos) {
        bytePos = pos;
    }

    public static final class ByteOps {
        private ByteOps() {
        }

        public ByteOps(DefaultConstructorMarker marker) {
            this();
        }

        // b/c bytes are signed by default
        private int unsignedValue(byte b) {
            return b & 0xFF;
        }
    }
}
