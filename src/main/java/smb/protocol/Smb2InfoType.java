/*
 * The same four constants and codes as Smb2InfoKind, as a separate enum type.
 */
package smb.protocol;

public enum Smb2InfoType {
    SMB2_0_INFO_FILE(0x01),
    SMB2_0_INFO_FILESYSTEM(0x02),
    SMB2_0_INFO_SECURITY(0x03),
    SMB2_0_INFO_QUOTA(0x04);

    private final int value;

    Smb2InfoType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
