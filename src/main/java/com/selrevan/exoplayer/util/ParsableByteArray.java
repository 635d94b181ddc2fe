/*
 * Fields are parsed by advancing one cursor: each read takes the bytes at position and moves past
 * them, so calls must follow the order of the data's layout. limit only feeds bytesLeft, which
 * callers consult before reading.
 */
package com.selrevan.exoplayer.util;

/**
 * A byte array read big-endian from a moving position, up to a limit.
 */
public final class ParsableByteArray {

    public byte[] data;
    private int position;
    private int limit;

    public ParsableByteArray(int limit) {
        // Allocates a zero-filled array whose whole length counts as readable.
        this(new byte[limit], limit);
    }

    public ParsableByteArray(byte[] data) {
        this(data, data.length);
    }

    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public int bytesLeft() {
        // Goes negative once setPosition or skipBytes moves the cursor past limit.
        return limit - position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void skipBytes(int bytes) {
        position += bytes;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readInt() {
        // Operands are evaluated left to right, each advancing position, so the first byte lands
        // in the top bits: 00 00 01 02 gives 258.
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16)
                | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public long readUnsignedInt() {
        // Masking the sign-extended int gives 0 to 4294967295, so FF FF FF FF yields 4294967295
        // rather than -1.
        return readInt() & 0xFFFFFFFFL;
    }

    /**
     * Throws when the value does not fit a non-negative int.
     */
    public int readUnsignedIntToInt() {
        int result = readInt();
        // 80 00 00 00 reads as -2147483648 and is rejected here.
        if (result < 0) {
            throw new IllegalStateException("Top bit not zero: " + result);
        }
        return result;
    }

    /**
     * Throws when the value does not fit a non-negative long.
     */
    public long readUnsignedLongToLong() {
        // The high word is read first; a set top bit in its first byte makes the long negative.
        long result = (readUnsignedInt() << 32) | readUnsignedInt();
        if (result < 0) {
            throw new IllegalStateException("Top bit not zero: " + result);
        }
        return result;
    }

    public String readFourCc() {
        String result = new String(data, position, 4, java.nio.charset.StandardCharsets.US_ASCII);
        position += 4;
        return result;
    }
}
