/*
 * A base for directory entries that stores a file index and a file name. toString yields the name,
 * so entries print as their names. The write method throws through the Encodable default.
 */
package smb.protocol;

public abstract class FileInfoBase implements Encodable {
    private final long fileIndex;

    private final String fileName;

    @Override
    public void write(SmbBuffer buf) {
        Encodable.DefaultEncodable.write(this, buf);
        throw null; // not reached: the default always throws
    }

    public final String getFileName() {
        return fileName;
    }

    public final long getFileIndex() {
        return fileIndex;
    }

    @Override
    public String toString() {
        return fileName;
    }

    /**
     * Only the first and third arguments are stored.
     */
    public FileInfoBase(long fileIndex, long index, String fileName) {
        this.fileIndex = fileIndex;
        this.fileName = fileName;
    }

}
