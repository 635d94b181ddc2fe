/*
 * Holds the four timestamps and an end-of-file value of a file, and moves them to and from an
 * SmbBuffer in one fixed layout. The buffer constructor reads the four FileTimes through
 * WireCodec, then a 32-bit end-of-file value, then skips four bytes. write emits the same fields
 * in the same order, followed by four zero bytes, so a written record can be read back by the
 * buffer constructor.
 */
package smb.protocol;

import java.io.IOException;

public final class FileBasicInfo implements Encodable {
    private final FileTime creationTime;
    private final FileTime lastAccessTime;

    private final FileTime lastWriteTime;
    private final FileTime changeTime;

    /**
     * Stored as a long but read and written as an unsigned 32-bit value in this layout.
     */
    private final long endOfFile;

    @Override
    public void write(SmbBuffer buf) {
        WireCodec.INSTANCE.writeFileTime(creationTime, buf);
        WireCodec.INSTANCE.writeFileTime(lastAccessTime, buf);
        WireCodec.INSTANCE.writeFileTime(lastWriteTime, buf);
        WireCodec.INSTANCE.writeFileTime(changeTime, buf);
        // The field order here must match the buffer constructor, or a record written here would
        // be read back into the wrong fields.
        buf.writeUInt32(endOfFile);
        buf.writeInt32(0);
    }

    public FileBasicInfo(FileTime creationTime, FileTime lastAccessTime, FileTime lastWriteTime, FileTime changeTime, long endOfFile) {
        this.creationTime = creationTime;
        this.lastAccessTime = lastAccessTime;
        this.lastWriteTime = lastWriteTime;
        this.changeTime = changeTime;
        this.endOfFile = endOfFile;
    }

    public FileBasicInfo(SmbBuffer buf) throws IOException {
        // The delegating call must come first, so the skip runs only after all five fields have
        // been read.
        this(
        WireCodec.INSTANCE.readFileTime(buf),
        WireCodec.INSTANCE.readFileTime(buf),
        WireCodec.INSTANCE.readFileTime(buf),
        WireCodec.INSTANCE.readFileTime(buf),
                buf.readUInt32());

        // padding after the 32-bit field; written back as zero
        buf.skip(4);
    }

    public final FileTime getCreationTime() {
        return creationTime;
    }

    public final long getEndOfFile() {
        return endOfFile;
    }

    public final FileTime getLastAccessTime() {
        return lastAccessTime;
    }

    public final FileTime getLastWriteTime() {
        return lastWriteTime;
    }
}
