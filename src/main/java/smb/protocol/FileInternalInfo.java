/*
 * Reads one long from an SmbBuffer to move past that field. Writing is not supported and throws.
 */
package smb.protocol;

import java.io.IOException;

public final class FileInternalInfo implements Encodable {
    @Override
    public void write(SmbBuffer buf) {
        Encodable.DefaultEncodable.write(this, buf);
        throw null; // not reached: the default always throws
    }

    public FileInternalInfo(SmbBuffer buf) throws IOException {
        // Uses readLong, while the other small records use readUInt32.
        this(buf.readLong());
    }

    public FileInternalInfo(long indexNumber) {
    }
}
