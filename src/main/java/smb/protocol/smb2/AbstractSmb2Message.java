/*
 * Base for outgoing SMB2 messages. The constructor builds a header from the dialect, command,
 * session id and tree id. write emits that header, then the command's structure size, then
 * whatever writeBody adds. Subclasses supply only the body and may override the 65536 maximum
 * size.
 */
package smb.protocol.smb2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import smb.protocol.Dialect;
import smb.protocol.SmbBuffer;

public abstract class AbstractSmb2Message implements Smb2Message {
    private final int maxSize;
    private final Smb2Header header;

    protected AbstractSmb2Message(Dialect dialect, Smb2Command messageType, long sessionId, long treeId) {
        Intrinsics.checkNotNullParameter(dialect, "dialect");
        Intrinsics.checkNotNullParameter(messageType, "messageType");
        Smb2Header smb2Header = new Smb2Header(dialect, messageType);
        smb2Header.setSessionId(sessionId);
        smb2Header.setTreeId(treeId);
        y unit = y.a;
        this.header = smb2Header;
        this.maxSize = 65536;
    }

    // Bits 4 and 8 of the mask make sessionId and treeId fall back to 0.
    public AbstractSmb2Message(Dialect dialect, Smb2Command messageType, long sessionId, long treeId, int defaultsMask, final g_2 defaultConstructorMarker) {
        this(dialect, messageType, (defaultsMask & 4) != 0 ? 0L : sessionId, (defaultsMask & 8) != 0 ? 0L : treeId);
    }

    /**
     * The order is fixed: header, then the 2-byte structure size taken from Smb2Command, then the
     * body. A writeBody implementation must therefore not write either of the first two itself.
     */
    @Override
    public void write(SmbBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.header.writeTo(buffer);
        buffer.putUInt16(this.header.getMessageType().getStructureSize());
        writeBody(buffer);
    }

    protected abstract void writeBody(SmbBuffer smbBuffer);

    @Override
    public int getMaxSize() {
        return this.maxSize;
    }

    @Override
    public final Smb2Header getHeader() {
        return this.header;
    }

    /**
     * Reads through to the header, whose credit request starts at 1 until setCreditRequest changes
     * it.
     */
    public final int getCreditRequest() {
        return this.header.getCreditRequest();
    }
}
