/*
 * Maps four information kinds to integer codes 1 through 4, which getValue returns.
 */
package smb.protocol;

public enum Smb2InfoKind {
    SMB2_0_INFO_FILE(0x01),
    SMB2_0_INFO_FILESYSTEM(0x02),
    SMB2_0_INFO_SECURITY(0x03),
    SMB2_0_INFO_QUOTA(0x04);

    private final int value;

    Smb2InfoKind(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
