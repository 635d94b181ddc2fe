/*
 * Describes one directory-listing entry parsed from an SmbBuffer by Companion.parse. parse reads
 * every wire field in order, including the short name, the file id and the sizes, so that the
 * buffer ends up just past the entry. The object keeps only the file name, the last write time,
 * the end of file and the attributes, and passes the rest to FileInfoBase. Writing comes from
 * FileInfoBase and throws.
 */
package smb.protocol;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FileBothDirectoryInfo extends FileInfoBase {

    private final FileTime lastWriteTime;

    private final long endOfFile;

    private final long fileAttributes;

    public FileBothDirectoryInfo(long nextOffset, long fileIndex, String fileName, FileTime creationTime, FileTime lastAccessTime, FileTime lastWriteTime, FileTime changeTime, long endOfFile, long allocationSize, long fileAttributes, long eaSize, String shortName, byte[] fileId) {
        super(nextOffset, fileIndex, fileName);
        this.lastWriteTime = lastWriteTime;
        this.endOfFile = endOfFile;
        this.fileAttributes = fileAttributes;
    }

    public final long getEndOfFile() {
        return endOfFile;
    }

    public final long getFileAttributes() {
        return fileAttributes;
    }

    public final FileTime getLastWriteTime() {
        return lastWriteTime;
    }
    /**
     * A single shared instance; parse is called through it.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public FileBothDirectoryInfo parse(SmbBuffer buf) {
            try {
                final long nextOffset = buf.readUInt32();
                final long fileIndex = buf.readUInt32();
                final FileTime creationTime = WireCodec.INSTANCE.readFileTime(buf);
                final FileTime lastAccessTime = WireCodec.INSTANCE.readFileTime(buf);
                final FileTime lastWriteTime = WireCodec.INSTANCE.readFileTime(buf);
                final FileTime changeTime = WireCodec.INSTANCE.readFileTime(buf);
                final long endOfFile = buf.readUInt64();
                final long allocationSize = buf.readUInt64();
                final long fileAttributes = buf.readUInt32();
                final long fileNameLength = buf.readUInt32();
                final long eaSize = buf.readUInt32();
                // This length is a signed byte, so a value above 127 is negative. A negative
                // length, or one over 24, makes the String constructor below throw.
                final byte shortNameLength = buf.readByte();
                buf.skip(1);
                // The short name always takes a fixed 24-byte field; only the first
                // shortNameLength bytes of it are decoded.
                final String shortName = new String(buf.readBytes(24), 0, shortNameLength, SmbBuffer.charsets.getCharset());
                buf.skip(2);
                final byte[] fileId = buf.readBytes(8);

                // fileNameLength is in bytes and is halved to a character count, for example 16
                // bytes becomes 8 characters.
                final String fileName = buf.readString((int) fileNameLength / 2);
                return new FileBothDirectoryInfo(nextOffset, fileIndex, fileName, creationTime, lastAccessTime, lastWriteTime, changeTime, endOfFile, allocationSize, fileAttributes, eaSize, shortName, fileId);
            } catch (Throwable thrown) {
                // rethrow never returns, so the throw here only satisfies the compiler. The
                // original exception, including any checked IOException, escapes unchanged.
                throw rethrow(thrown);
            }
        }

        // Rethrows checked exceptions without declaring them.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast to T lets a checked exception leave without a throws clause on
            // parse.
            throw (T) thrown;
        }

        private Companion() {}
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
