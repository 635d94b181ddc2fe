/*
 * Parses a composite record by reading eight sub-records and then a length-prefixed name, all from
 * one SmbBuffer. Only the basic and standard parts are kept and exposed; the other parts and the
 * name are read only to consume their bytes. Writing is not supported and throws.
 */
package smb.protocol;

import java.io.IOException;

public final class FileAllInfo implements Encodable {

    private final FileBasicInfo basicInfo;
    private final FileStandardInfo standardInfo;

    @Override
    public void write(SmbBuffer buf) {
        Encodable.DefaultEncodable.write(this, buf);
        throw null; // not reached: the default always throws
    }

    /**
     * Only basicInfo and standardInfo are stored; the other arguments are dropped.
     */
    public FileAllInfo(FileBasicInfo basicInfo, FileStandardInfo standardInfo, FileInternalInfo internalInfo, FileEaInfo eaInfo, FileAccessInfo accessInfo, FilePositionInfo positionInfo, FileModeInfo modeInfo, FileAlignmentInfo alignmentInfo, String nameInfo) {
        this.basicInfo = basicInfo;
        this.standardInfo = standardInfo;
    }

    public FileAllInfo(SmbBuffer buf) throws IOException {
        // Java evaluates arguments left to right, so the sub-records are read in exactly this
        // order. The last argument reads a byte length and halves it to get a character count, for
        // example 24 becomes 12. The cast to int applies before the division.
        this(
                new FileBasicInfo(buf),
                new FileStandardInfo(buf),
                new FileInternalInfo(buf),
                new FileEaInfo(buf),
                new FileAccessInfo(buf),
                new FilePositionInfo(buf),
                new FileModeInfo(buf),
                new FileAlignmentInfo(buf),
                buf.readString((int) buf.readUInt32() / 2)
        );
    }

    public final FileBasicInfo getBasicInfo() {
        return basicInfo;
    }

    public final FileStandardInfo getStandardInfo() {
        return standardInfo;
    }
}
