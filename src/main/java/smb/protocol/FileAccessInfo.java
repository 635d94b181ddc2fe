/*
 * Reads one unsigned 32-bit value from an SmbBuffer so the buffer moves past that field. Writing
 * goes through the Encodable default, which throws IllegalStateException.
 */
package smb.protocol;

import java.io.IOException;

public final class FileAccessInfo implements Encodable {
    /**
     * The argument is not kept, so an instance holds no state.
     */
    public FileAccessInfo(int accessFlags) {
    }

    public FileAccessInfo(SmbBuffer buf) throws IOException {
        // Narrowing to int keeps the low 32 bits; for example 0xFFFFFFFF becomes -1.
        this((int) buf.readUInt32());
    }

    @Override
    public void write(SmbBuffer buf) {
        // This call throws, so the following throw null is never reached.
        Encodable.DefaultEncodable.write(this, buf);
        throw null; // not reached: the default always throws
    }
}
