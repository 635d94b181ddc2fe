/*
 * Reads image metadata from a stream and exposes an orientation and an embedded JPEG thumbnail.
 * The superclass drives the parsing. The onEntry and onTag overrides record the thumbnail offset,
 * its length and the rotation into fields, and getThumbnail and getOrientation read those fields.
 * getThumbnail runs readExif first, then moves forward in the same stream to the recorded offset.
 */
package com.elnerel.Xplorf.utils;

import java.io.IOException;
import java.io.InputStream;

import com.selrevan.util.CommonUtilsKt;

public final class ExifReader extends ExifReader2 {
    private int jpegLength;
    private int jpegOffset;
    private int orientation;

    public ExifReader(InputStream inputStream) {
        super(inputStream);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inputStream, "s");
    }

    public final int getOrientation() {
        return this.orientation;
    }

    public final byte[] getThumbnail() throws IOException {
        readExif();
        // A missing length or a missing offset means there is no thumbnail, so null is returned.
        if (this.jpegLength == 0) {
            return null;
        }
        if ((this.jpegOffset != 0 ? 1 : 0) == 0) {
            return null;
        }
        // Skips from the current read position up to the offset, then reads exactly jpegLength
        // bytes; e.g. at position 200 with offset 512 it skips 312 bytes.
        CommonUtilsKt.skipFully(this, this.jpegOffset - getPosition());
        byte[] bArr = new byte[this.jpegLength];
        CommonUtilsKt.readFully(this, bArr);
        return bArr;
    }

    @Override
    protected void onEntry(int tag, int type, int value) {
        if (tag == 513) {
            if (type == 4) {
                this.jpegOffset = value;
            }
        } else if (tag == 514 && type == 4) {
            this.jpegLength = value;
        }
    }

    @Override
    protected void onTag(int tag, int value) {
        if (tag == 274) {
            this.orientation = ExifReader2.Companion.getRotation(value);
        }
    }
}
