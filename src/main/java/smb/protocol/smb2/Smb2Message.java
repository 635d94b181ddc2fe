package smb.protocol.smb2;

import smb.protocol.SmbBuffer;

/**
 * Common surface for SMB2 messages.
 */
public interface Smb2Message {
    void write(SmbBuffer smbBuffer);

    /**
     * The largest message size in bytes that this message allows.
     */
    int getMaxSize();

    Smb2Header getHeader();
}
