/*
 * An IOException that carries the HeaderInfo taken from the SmbHeader given at construction. A
 * null header throws NullPointerException.
 */
package smb.protocol;

import java.io.IOException;
import smb.protocol.smb2.SmbHeader;

public final class FileInfoException extends IOException {
    private final HeaderInfo info;

    public final HeaderInfo getInfo() {
        return info;
    }

    public FileInfoException(SmbHeader header, String message) {
        super(message);
        info = header.getInfo();
    }
}
