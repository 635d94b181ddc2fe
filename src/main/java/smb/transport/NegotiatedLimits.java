/*
 * Stores the negotiated dialect and the maximum read, write and transact sizes, all fixed at
 * construction.
 */
package smb.transport;

import com.hierynomus.mssmb2.SMB2Dialect;

import kotlin.jvm.internal.Intrinsics;

public final class NegotiatedLimits {
    private final SMB2Dialect dialect;
    private final int maxReadSize;
    private final int maxTransactSize;
    private final int maxWriteSize;

    public NegotiatedLimits(SMB2Dialect dialect, int maxReadSize, int maxWriteSize, int maxTransactSize, boolean rawLimits) {
        super();
        Intrinsics.checkNotNullParameter(dialect, "dialect");
        this.dialect = dialect;

        // Unless raw limits are requested, each size is at least 64 KiB
        int defaultMax = 65536;
        // For example, 8192 becomes 65536 and 1048576 stays as it is; zero or negative values also
        // become 65536. With rawLimits every value, including 8192, is kept unchanged.
        int readSize = !rawLimits ? Math.max(maxReadSize, defaultMax) : maxReadSize;

        this.maxReadSize = readSize;
        int writeSize = !rawLimits ? Math.max(maxWriteSize, defaultMax) : maxWriteSize;

        this.maxWriteSize = writeSize;
        int transactSize = !rawLimits ? Math.max(maxTransactSize, defaultMax) : maxTransactSize;

        this.maxTransactSize = transactSize;
    }

    public final SMB2Dialect getDialect() {
        return this.dialect;
    }

    public final int getMaxWriteSize() {
        return this.maxWriteSize;
    }

    public final int getMaxReadSize() {
        return this.maxReadSize;
    }

    public final int getMaxTransactSize() {
        return this.maxTransactSize;
    }
}
