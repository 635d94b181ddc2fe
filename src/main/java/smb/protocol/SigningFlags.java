package smb.protocol;

/**
 * Flags indicating whether SMB message signing is enabled or required.
 */
public enum SigningFlags implements Flag {
    /**
     * Bit masks that are combined in one field; isSet tests a single bit.
     */
    SMB2_NEGOTIATE_SIGNING_ENABLED(0x1),
    SMB2_NEGOTIATE_SIGNING_REQUIRED(0x2);

    private final long value;

    SigningFlags(long value) {
        this.value = value;
    }

    @Override
    public boolean isSet(long flags) {
        return Flag.Companion.isSet(this, flags);
    }

    @Override
    public long getValue() {
        return value;
    }
}
