/*
 * Byte source with a total length, read through streams opened at a given byte offset.
 */
package com.selrevan.id3v2;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSource {
    long length();

    InputStream openStream(long j) throws IOException;
}
