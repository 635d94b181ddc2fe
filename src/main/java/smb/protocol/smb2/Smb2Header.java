/*
 * Keeps the mutable fields of one SMB2 header and serializes them in a fixed order in writeTo.
 * Callers set session, tree, message id, credits and flags before writing. Fields that are never
 * set stay 0, except the credit request, which starts at 1. The dialect decides what fills the two
 * status bytes, and the command enum's ordinal becomes the command code.
 */
package smb.protocol.smb2;

import kotlin.jvm.internal.Intrinsics;
import smb.protocol.Dialect;
import smb.protocol.Smb2Flags;
import smb.protocol.SmbBuffer;

import java.util.Arrays;

/// SMB2 message header representation so that outgoing requests can emit the 64-byte prefix.
public final class Smb2Header {
    private final Dialect dialect;
    private final Smb2Command messageType;
    private long sessionId;
    private long treeId;
    /**
     * This field has no setter, so it is always written as 0.
     */
    private long nextCommand;
    private long flags;
    private int creditRequest;
    private int creditCharge;
    private long messageId;

    public Smb2Header(Dialect dialect, Smb2Command messageType) {
        Intrinsics.checkNotNullParameter(dialect, "dialect");
        Intrinsics.checkNotNullParameter(messageType, "messageType");
        this.dialect = dialect;
        this.messageType = messageType;
        this.creditRequest = 1;
    }

    private void writeChannelSequence(SmbBuffer buffer) {
        if (this.dialect.isSmb3x()) {
            buffer.putReserved(2);
            buffer.putReserved(2);
            throw new UnsupportedOperationException("SMB 3.x not yet implemented");
        } else {
            buffer.putReserved(4);
        }
    }

    /**
     * Dialects UNKNOWN and SMB_2_0_2 get two reserved bytes here. Every other dialect gets the
     * credit request as a 16-bit value.
     */
    private void writeStatus(SmbBuffer buffer) {
        switch (this.dialect) {
            case UNKNOWN:
            case SMB_2_0_2:
                buffer.putReserved(2);
                break;
            default:
                buffer.putUInt16(this.creditRequest);
                break;
        }
    }

    public final int getCreditRequest() {
        return this.creditRequest;
    }

    public final void setCreditRequest(int creditRequest) {
        this.creditRequest = creditRequest;
    }

    public final Smb2Command getMessageType() {
        return this.messageType;
    }

    public final long getMessageId() {
        return this.messageId;
    }

    public final void setCreditCharge(int creditCharge) {
        this.creditCharge = creditCharge;
    }

    /**
     * Flags are ORed in and never cleared, so adding the same flag twice leaves the value
     * unchanged.
     */
    public final void addFlag(Smb2Flags flag) {
        Intrinsics.checkNotNullParameter(flag, "flag");
        this.flags = flag.getValue() | this.flags;
    }

    public final void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public final void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public final void setTreeId(long treeId) {
        this.treeId = treeId;
    }

    /**
     * The field widths add up to 64 bytes: 4 protocol id, 2 length, 2 from writeStatus, 4 channel
     * sequence, 2 command, 2 credits, 4 flags, 4 next command, 8 message id, 4 reserved, 4 tree
     * id, 8 session id and 16 zero bytes.
     */
    public final void writeTo(SmbBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        Smb2Protocol.Constants constants = Smb2Protocol.CONSTANTS;
        byte[] protocolId = constants.getProtocolId();
        buffer.putRawBytes(Arrays.copyOf(protocolId, protocolId.length));
        buffer.putUInt16(64);
        writeStatus(buffer);
        writeChannelSequence(buffer);
        // SMB2_CREATE, the sixth constant, is written as 5.
        buffer.putUInt16(this.messageType.ordinal());
        // Charge and request are summed into one 16-bit field, so a charge of 2 and a request of 1
        // give 3.
        buffer.putUInt16(this.creditCharge + this.creditRequest);
        buffer.putUInt32(this.flags);
        buffer.putUInt32(this.nextCommand);
        buffer.putUInt64(this.messageId);
        if (Smb2Flags.SMB2_FLAGS_ASYNC_COMMAND.isSet(this.flags)) {
            throw new UnsupportedOperationException("ASYNC not yet implemented");
        }
        buffer.putReserved(4);
        buffer.putUInt32(this.treeId);
        buffer.putLong(this.sessionId);
        byte[] zeros = constants.getZeros();
        buffer.putRawBytes(Arrays.copyOf(zeros, zeros.length));
    }
}
