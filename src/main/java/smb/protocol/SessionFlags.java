/*
 * Session flag bits. Each constant holds a distinct single bit, so several can be combined in one
 * mask and tested with isSet.
 */
package smb.protocol;

public enum SessionFlags implements Flag {
    SMB2_SESSION_FLAG_IS_GUEST(0x01),
    SMB2_SESSION_FLAG_IS_NULL(0x02),
    SMB2_SESSION_FLAG_ENCRYPT_DATA(0x04);

    private final long value;

    SessionFlags(long value) {
        this.value = value;
    }

    @Override
    public boolean isSet(long flags) {
        // The test itself is done by the shared Flag.Companion.isSet.
        return Flag.Companion.isSet(this, flags);
    }

    @Override
    public long getValue() {
        return value;
    }
}
