package com.selrevan.unrar;

/**
 * 
 * An {@link ArchiveBlock} for a service header
 *
 */
 public final class ServiceHeader extends ArchiveBlock {
    /**
     * The isV5 argument is not stored; only the flag is kept.
     */
    private final boolean flag;

    public final boolean getFlag() {
        return this.flag;
    }

    
    public ServiceHeader(long endOffset, boolean flag, boolean isV5) {
        super(endOffset);
        this.flag = flag;
    }
}
