package smb.protocol;

/** Flags of an SMB2 QUERY_DIRECTORY request. */
public enum QueryDirectoryFlags implements Flag {
    /** Restart scans from beginning of listing. */
    SMB2_RESTART_SCANS(0x00000001),

    /** Only return a single entry. */
    SMB2_RETURN_SINGLE_ENTRY(0x00000002),

    /**
     * File index of entry to start query. Only valid
     * if SMB2_INDEX_SPECIFIED flag is set.
     */
    SMB2_INDEX_SPECIFIED(0x00000004),

    /**
     * Sits at 0x10, so 0x08 is skipped; values are bit masks tested by isSet, not ordinals.
     */
    SMB2_REOPEN(0x00000010);

    private final long value;

    QueryDirectoryFlags(long value) {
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
