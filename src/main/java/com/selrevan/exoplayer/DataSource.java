/*
 * Contract for a byte source that is opened from a DataSpec, read into caller buffers and then
 * closed.
 */
package com.selrevan.exoplayer;

import java.io.IOException;

public interface DataSource {
    void close() throws IOException;

    String getUri();

    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] bArr, int i, int i2) throws IOException;
}
