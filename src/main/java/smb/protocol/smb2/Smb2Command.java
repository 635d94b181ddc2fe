/*
 * Lists SMB2 commands with the structure size that is written after the header. Smb2Header writes
 * each constant's ordinal as the command code, so reordering the constants changes the value on
 * the wire.
 */
package smb.protocol.smb2;

public enum Smb2Command {
    SMB2_NEGOTIATE(36),
    SMB2_SESSION_SETUP(25),
    SMB2_LOGOFF(4),
    SMB2_TREE_CONNECT(9),
    SMB2_TREE_DISCONNECT(4),
    SMB2_CREATE(57),
    SMB2_CLOSE(24),
    SMB2_FLUSH(24),
    SMB2_READ(49),
    SMB2_WRITE(49),
    SMB2_LOCK(0),
    SMB2_IOCTL(57),
    SMB2_CANCEL(0),
    SMB2_ECHO(4),
    SMB2_QUERY_DIRECTORY(33),
    SMB2_CHANGE_NOTIFY(0),
    SMB2_QUERY_INFO(41),
    SMB2_SET_INFO(33),
    SMB2_OPLOCK_BREAK(18);

    private final int structureSize;

    Smb2Command(int structureSize) {
        this.structureSize = structureSize;
    }

    public final int getStructureSize() {
        return this.structureSize;
    }
}
