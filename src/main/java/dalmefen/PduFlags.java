package dalmefen;

import smb.protocol.Flag;

public enum PduFlags implements Flag {
    FIRST_FRAGMENT(0x01L),

    LAST_FRAGMENT(0x02L),

    PENDING_CANCEL(0x04L),

    CONCURRENT_MULTIPLEXING(0x10L),

    DID_NOT_EXECUTE(0x20L),

    MAYBE(0x40L),

    OBJECT_UUID(0x80L);

    private final long value;

    PduFlags(long value) {
        this.value = value;
    }

    /**
     * @param flags To test
     * @return True, if bit is set
     */
    @Override
    public boolean isSet(long flags) {
        return Flag.Companion.isSet(this, flags);
    }

    /**
     * @return The bit value of this flag
     */
    @Override
    public long getValue() {
        return value;
    }
}
