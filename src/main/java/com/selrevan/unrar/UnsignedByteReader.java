/*
 * Reads a buffer byte as unsigned, e.g. (byte) 0xE9 gives char 0xE9.
 */
package com.selrevan.unrar;

final class UnsignedByteReader {
    public static final UnsignedByteReader instance = new UnsignedByteReader();

    UnsignedByteReader() {
    }

    public final char byteAt(byte[] buffer, int idx) {
        return (char)(buffer[idx] & 255);
    }
}
