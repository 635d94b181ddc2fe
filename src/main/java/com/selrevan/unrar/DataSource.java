/*
 * Supplies a new input stream that starts at a given byte offset of the archive.
 */
package com.selrevan.unrar;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    public InputStream openStream(long offset) throws IOException;
}
