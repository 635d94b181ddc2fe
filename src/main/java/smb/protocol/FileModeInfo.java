/*
 * Holds a mode value read from and written to an SmbBuffer.
 */
package smb.protocol;

import java.io.IOException;

public final class FileModeInfo implements Encodable {

    private final int mode;

    public FileModeInfo(SmbBuffer buf) throws IOException {
        this((int) buf.readUInt32());
    }

    @Override
    public void write(SmbBuffer buf) {
        // Reading narrows to int and writing uses writeInt32, so the bits round-trip; 0x80000000
        // is stored as Integer.MIN_VALUE.
        buf.writeInt32(this.mode);
    }

    public FileModeInfo(int mode) {
        this.mode = mode;
    }
}
