/*
 * Reads big-endian fields from a byte array through a single cursor, position. Each next* call
 * consumes its bytes and advances the cursor; getMessageType reads a fixed offset instead.
 * Length-prefixed strings and byte arrays are checked against the bytes that remain before they
 * are read.
 */
package com.selrevan.ssh;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.IOException;
import java.math.BigInteger;

public class PacketBuffer {

    private byte[] data;
    private int position = 0;

    public PacketBuffer(byte[] bArr) {
        Intrinsics.checkNotNullParameter(bArr, "buffer");
        this.data = bArr;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Index 5 follows the 4-byte length and the padding-length byte, the same layout skipHeader
     * walks; it does not depend on position.
     */
    public final byte getMessageType() {
        return this.data[5];
    }

    public final int getUnsignedMessageType() {
        return getMessageType() & 255;
    }

    public final int getPosition() {
        return this.position;
    }

    /**
     * BigInteger(byte[]) reads the bytes as signed two's complement, so a leading byte of 0x80 or
     * more gives a negative number.
     */
    public final BigInteger nextBigInteger() throws IOException {
        return new BigInteger(nextBytes());
    }

    public final boolean nextBoolean() {
        return nextByte() != 0;
    }

    public final int nextByte() {
        return data[position++] & 0xff;
    }

    /**
     * A negative or too-large length throws before anything is read, so nextString and nextBytes
     * cannot run past the array. nextBytesOfLength on its own does no such check.
     */
    public final int nextLength() throws IOException {
        int readInt = nextInt();
        if (readInt < 0 || readInt > data.length - position) {
            throw new IOException("Bad read size " + readInt + ", buf size=" + data.length + ", pos=" + position);
        }
        return readInt;
    }

    /**
     * Java evaluates the operands left to right, so the first byte read becomes the most
     * significant.
     */
    public final int nextInt() {
        return (nextByte() << 24) | (nextByte() << 16) | (nextByte() << 8) | nextByte();
    }

    public final byte[] nextBytesOfLength(int len) {
        byte[] readBuffer = new byte[len];
        System.arraycopy(data, position, readBuffer, 0, len);
        position += len;
        return readBuffer;
    }

    public final String nextString() throws IOException {
        int length = nextLength();
        String str = new String(data, position, length, Charsets.UTF_8);
        position += length;
        return str;
    }

    public final byte[] nextBytes() throws IOException {
        return nextBytesOfLength(nextLength());
    }

    public final void reset() {
        this.position = 0;
    }

    public final void setData(byte[] bArr) {
        Intrinsics.checkNotNullParameter(bArr, "<set-?>");
        this.data = bArr;
    }

    public final void setPosition(int i) {
        this.position = i;
    }

    public final void skipHeader() {
        nextInt(); // length
        nextByte(); // padding len
        nextByte(); // type
    }

    public final long nextLong() {
        // The low word is masked so its sign bit does not spread; high 1 and low -1 give
        // 0x1FFFFFFFF.
        return ((long)(nextInt()) << 32) | ((long)(nextInt()) & 0xffffffffL);
    }
}
