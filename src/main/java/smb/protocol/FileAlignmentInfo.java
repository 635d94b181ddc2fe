/*
 * Reads one unsigned 32-bit value from an SmbBuffer to move past that field. Writing throws
 * through the Encodable default.
 */
package smb.protocol;

import java.io.IOException;

public final class FileAlignmentInfo implements Encodable {

    public FileAlignmentInfo(long alignmentRequirement) {
    }

    public FileAlignmentInfo(SmbBuffer buf) throws IOException {
        // The long from readUInt32 goes to the constructor unchanged.
        this(buf.readUInt32());
    }

    @Override
    public void write(SmbBuffer buf) {
        Encodable.DefaultEncodable.write(this, buf);
        throw null; // not reached: the default always throws
    }
}
