/*
 * Message base whose maximum size is set per instance instead of being fixed at 65536.
 */
package smb.protocol.smb2;

import kotlin.jvm.internal.Intrinsics;
import smb.protocol.Dialect;

public abstract class SizedMessage extends AbstractSmb2Message {
    private final int maxLength;

    public SizedMessage(Dialect dialect, Smb2Command messageType, long sessionId, long treeId, int maxLength) {
        super(dialect, messageType, sessionId, treeId);
        Intrinsics.checkNotNullParameter(dialect, "dialect");
        Intrinsics.checkNotNullParameter(messageType, "messageType");
        this.maxLength = maxLength;
    }

    @Override
    public int getMaxSize() {
        return this.maxLength;
    }

    /**
     * Caps the maximum size at the credit request times 65536. With maxLength 100000, a request of
     * 1 gives 65536 and a request of 2 gives 100000.
     */
    protected final int computeCreditCharge() {
        return Math.min(getMaxSize(), getCreditRequest() * 65536);
    }
}
