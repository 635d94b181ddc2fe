/*
 * Holds a KDF count, salt and IV for an archive block at a given position, returning the same
 * array references it was given.
 */
package com.selrevan.unrar;

public final class CryptHeader extends ArchiveBlock {
    private final int kdfCount;
    private final byte[] salt;
    private final byte[] initV;

    public CryptHeader(long position, int kdfCount, byte[] salt, byte[] initV) {
        super(position);
        this.kdfCount = kdfCount;
        this.salt = salt;
        this.initV = initV;
    }

    public final int getKdfCount() {
        return kdfCount;
    }

    public final byte[] getInitV() {
        return initV;
    }

    public final byte[] getSalt() {
        return salt;
    }
}
