/*
 * Scans a JPEG stream for an Exif segment and reports what it finds to subclass callbacks. At most
 * the first three segments are examined. In the segment it parses, it reads the TIFF byte-order
 * mark, then walks the first directory, passing each tag and value to onTag. If a second directory
 * lies within the segment's length, the bytes before it go to onDataBlock and its entries go to
 * onEntry. Wrapped IOExceptions escape undeclared through rethrow, so a truncated stream ends the
 * scan with EOFException.
 */
package com.elnerel.Xplorf.utils;

import com.selrevan.util.CommonUtilsKt;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public abstract class ExifReader2 extends com.ralrevel.CountingStream {
    public static final Companion Companion = new Companion(null);

    public ExifReader2(InputStream inputStream) {
        super(inputStream);
        Intrinsics.checkNotNullParameter(inputStream, "_is");
    }

    /**
     * Reads two bytes into an unsigned 16-bit value. True means big-endian: bytes 0x12, 0x34 give
     * 0x1234, while false gives 0x3412. Hitting end of stream on either byte throws EOFException.
     */
    private final int readUInt16(boolean z) {
        try {
            int i = read();
            int i2 = read();
            if (i == -1 || i2 == -1) {
                throw new EOFException();
            }
            int i3 = i & 255;
            int i4 = i2 & 255;
            return z ? (i3 << 8) | i4 : (i4 << 8) | i3;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Reads an entry's 4-byte value field. Type 1 keeps only the first byte and type 3 only the
     * first 16-bit value, skipping the rest of the field. Every other type reads all 32 bits. All
     * three paths consume exactly four bytes, which keeps the stream aligned on the next 12-byte
     * entry.
     */
    private final int readValue(boolean z, int i) {
        try {
            if (i == 1) {
                int i2 = read() & 255;
                CommonUtilsKt.skipFully(this, 3);
                return i2;
            }
            if (i == 3) {
                int uInt16 = readUInt16(z);
                CommonUtilsKt.skipFully(this, 2);
                return uInt16;
            }
            return readUInt32(z);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Joins two 16-bit halves in the same byte order. Big-endian halves 0x0001 and 0x0002 give
     * 0x00010002.
     */
    private final int readUInt32(boolean z) {
        int uInt16 = readUInt16(z);
        int uInt162 = readUInt16(z);
        return z ? (uInt16 << 16) | uInt162 : (uInt162 << 16) | uInt16;
    }

    /**
     * Decodes UTF-8 from offset i up to the first zero byte, or to the end of the array if there
     * is none.
     */
    protected final String readString(byte[] bArr, int i) {
        Intrinsics.checkNotNullParameter(bArr, "data");
        int i2 = i;
        while (i2 < bArr.length && bArr[i2] != 0) {
            i2++;
        }
        return new String(bArr, i, i2 - i, Charsets.UTF_8);
    }

    public final void readExif() throws IOException {
        // 65496 is 0xFFD8; a stream that does not open with it is ignored without error.
        if (readUInt16(true) != 65496) {
            return;
        }
        // Each segment starts with a 16-bit marker and a length that counts its own two bytes.
        // That is why a segment that is not 65505 (0xFFE1), or is shorter than 12, is skipped by
        // length minus 2.
        for (int i = 0; i <= 2; i++) {
            int uInt162 = readUInt16(true);
            int uInt163 = readUInt16(true);
            if (uInt162 == 65505 && uInt163 >= 12) {
                byte[] bArr = new byte[6];
                CommonUtilsKt.readFully(this, bArr);
                // Compares the six identifier bytes; if they differ, parsing stops.
                if (!Arrays.equals(bArr, new byte[]{69, 120, 105, 102, 0, 0})) {
                    return;
                }
                // Zeroes the counted position at the TIFF header. From here on, getPosition agrees
                // with the header-relative offsets stored in the directories.
                setPosition(0L);
                int uInt164 = readUInt16(true);
                // 19789 selects big-endian reading and 18761 little-endian; any other mark ends
                // parsing.
                if (uInt164 == 18761 || uInt164 == 19789) {
                    boolean z = uInt164 == 19789;
                    if (readUInt16(z) != 42) {
                        return;
                    }
                    // The directory offset counts from the header, and 8 header bytes have already
                    // been read. An offset of 8 therefore skips nothing.
                    CommonUtilsKt.skipFully(this, readUInt32(z) - 8);
                    int uInt165 = readUInt16(z);
                    // Each entry holds a tag, a type, a count and a value; the count is read only
                    // to get past it.
                    for (int i2 = 0; i2 < uInt165; i2++) {
                        int uInt166 = readUInt16(z);
                        int uInt167 = readUInt16(z);
                        readUInt32(z);
                        onTag(uInt166, readValue(z, uInt167));
                    }
                    // Offset of the next directory; zero means there is none.
                    int uInt168 = readUInt32(z);
                    if (uInt168 == 0) {
                        return;
                    }
                    // Gap between the current position and the next directory. Example: next
                    // offset 200 at position 150 gives a 50-byte block, reported with start 150. A
                    // gap that is not positive, or that exceeds the segment length, is skipped so
                    // that no oversized array is allocated.
                    int iA = uInt168 - ((int) getPosition());
                    if (iA > 0 && iA <= uInt163) {
                        byte[] bArr2 = new byte[iA];
                        int iA2 = (int) getPosition();
                        CommonUtilsKt.readFully(this, bArr2);
                        onDataBlock(iA2, bArr2);
                        int uInt169 = readUInt16(z);
                        for (int i3 = 0; i3 < uInt169; i3++) {
                            int uInt1610 = readUInt16(z);
                            int uInt1611 = readUInt16(z);
                            readUInt32(z);
                            onEntry(uInt1610, uInt1611, readValue(z, uInt1611));
                        }
                        return;
                    }
                    return;
                }
                return;
            } else {
                CommonUtilsKt.skipFully(this, uInt163 - 2);
            }
        }
    }

    protected void onDataBlock(int i, byte[] bArr) {
        Intrinsics.checkNotNullParameter(bArr, "data");
    }

    protected abstract void onTag(int i, int i2);

    protected void onEntry(int i, int i2, int i3) {
    }

    // Lets checked IOExceptions pass through methods that do not declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Turns an orientation value into clockwise degrees: 3 gives 180, 6 gives 90, 8 gives 270,
         * and anything else gives 0.
         */
        public final int getRotation(int i) {
            if (i == 3) {
                return 180;
            }
            if (i != 6) {
                return i != 8 ? 0 : 270;
            }
            return 90;
        }
    }
}
