package smb.protocol;

import java.io.IOException;

public final class FileEaInfo implements Encodable {
    public FileEaInfo(SmbBuffer buf) throws IOException {
        // Consumes four bytes; the value itself is not kept.
        this(buf.readUInt32());
    }

    public FileEaInfo(long eaSize) {
    }

    @Override
    public void write(SmbBuffer buf) {
        Encodable.DefaultEncodable.write(this, buf);
        throw null; // not reached: the default always throws
    }
}
