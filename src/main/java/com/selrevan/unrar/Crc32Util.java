/*
 * Computes CRC-32 with the reflected polynomial 0xEDB88320 through a 256-entry table built once at
 * class load; update neither sets the start value nor inverts the result, so callers do both.
 */
package com.selrevan.unrar;

import kotlin.jvm.internal.Intrinsics;

public final class Crc32Util {

    private static final int[] crcTable = new int[256];

    static {
        // Each entry is the CRC of one byte value after eight shift-and-xor steps.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                c = (((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1));
            crcTable[n] = c;
        }
    }

    public static final int update(byte[] data,
                                   int offset,
                                   int length,
                                   int crc) {
        Intrinsics.checkNotNullParameter(data, "data");
        for (int i = 0; i < length; i++)
            crc = crcTable[(data[offset + i] ^ crc) & 0xff] ^ (crc >>> 8);

        return crc;
    }

    public static final int[] getCrcTable() {
        return crcTable;
    }

    public static /* synthetic */ int update$default(byte[] data, int offset, int length, int crc,
                                                    int i, Object o) {
        // Bit 8 of the mask means crc was not given, so it starts at all ones.
        if ((i & 8) != 0)
            crc = 0xFFFFFFFF;
        return update(data, offset, length, crc);
    }
}
