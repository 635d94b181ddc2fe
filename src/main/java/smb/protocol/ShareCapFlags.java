/*
 * Share capability bits, each a single bit from 0x08 through 0x80. Membership in a mask is tested
 * with isSet, which delegates to Flag.Companion.
 */
package smb.protocol;

public enum ShareCapFlags implements Flag {
    /**
     * No constant uses the three lowest bits.
     */
    SMB2_SHARE_CAP_DFS(0x00000008),
    SMB2_SHARE_CAP_CONTINUOUS_AVAILABILITY(0x00000010),
    SMB2_SHARE_CAP_SCALEOUT(0x00000020),
    SMB2_SHARE_CAP_CLUSTER(0x00000040),
    SMB2_SHARE_CAP_ASYMMETRIC(0x00000080);

    private final long value;

    ShareCapFlags(long value) {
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
