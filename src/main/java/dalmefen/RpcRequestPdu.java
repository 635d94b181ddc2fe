/*
 * Builds a DCE RPC request PDU in an SmbBuffer and checks the reply. The constructor writes a
 * 16-byte common header whose length and call id fields are still zero. Subclasses append their
 * body with the stub, null pointer and alloc hint helpers. encodeRequest patches the length and id
 * into the header. decodeResponse checks the reply's call id, then dispatches on its PDU type to a
 * parse hook that subclasses override.
 */
package dalmefen;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import smb.protocol.SmbBuffer;
import smb.protocol.SmbFlags;

public abstract class RpcRequestPdu extends SmbBuffer {
    private int allocHint = 131072;

    protected RpcRequestPdu(PduType pduType, Collection<? extends PduFlags> flags) {
        super();

        Intrinsics.checkNotNullParameter(pduType, "");

        // version 5.0, packet type and flags
        writeInt8(5);
        writeInt8(0);

        // The cast keeps only the low eight bits of the encoded flag set.
        writeByte((byte)pduType.getValue());
        writeByte((byte)SmbFlags.ENCODER.encode(flags));

        // data representation, fragment length, auth length and call id
        writeInt8(16);
        // Together with the next two zero bytes this completes the four-byte data representation,
        // which ends at offset 8.
        writeInt8(0);

        writeInt16(0);
        // Offset 8 holds the fragment length, which encodeRequest overwrites; offset 10 holds the
        // auth length, which stays zero.
        writeInt16(0);
        writeInt16(0);

        writeInt32(0);
    }

    /**
     * Appends zero bytes up to the next multiple of four; for length 22, mod is 2 and fillers is
     * -2 & 3 = 2, ending at 24, while length 24 adds nothing.
     */
    private final void padToAlignment() {
        int mod = getLength() & 3;
        int fillers = -mod & 3;
        for (int i = 0; i < fillers; i++) {
            writeInt8(0);
        }
    }

    /**
     * Call only after the body is complete, because the fragment length is taken from the current
     * buffer length; the pair holds the backing buffer and the count of bytes written.
     */
    public Pair<byte[], Integer> encodeRequest(int callId) {
        // patch fragment length and call id into the header
        setInt16(getLength(), 8);
        setInt32(callId, 12);

        return TuplesKt.to(getBuffer(), getLength());
    }

    /**
     * These default hooks reject every reply type; a subclass overrides the one its request
     * expects.
     */
    protected RpcPdu parseBindAckPdu(byte[] response) throws IOException {
        Intrinsics.checkNotNullParameter(response, "response");

        String message = "Unsupported PDU type in response message: " + PduType.BIND_ACK;
        throw new IOException(message);
    }

    protected RpcPdu parseBindNakPdu(byte[] response) throws IOException {
        Intrinsics.checkNotNullParameter(response, "response");

        String message = "Unsupported PDU type in response message: " + PduType.BIND_NAK;
        throw new IOException(message);

    }

    protected RpcPdu parseResponsePdu(byte[] response) throws IOException {
        Intrinsics.checkNotNullParameter(response, "response");

        String message = "Unsupported PDU type in response message: " + PduType.RESPONSE;
        throw new IOException(message);
    }

    /**
     * Padding after the stub length makes the fields that follow start on a four-byte boundary.
     */
    protected final void writeStub(int stubLength) {
        writeAllocHint();

        writeInt32(stubLength);

        padToAlignment();
    }

    protected final void writeNullPointer() {
        writeInt32(0);
    }

    protected final void writeAllocHint() {
        writeInt32(allocHint);
        // Successive calls on the same PDU therefore write 131072, then 131076, and so on.
        allocHint += 4;
    }

    public final RpcPdu decodeResponse(byte[] responseBytes, int callId) throws IOException {
        Intrinsics.checkNotNullParameter(responseBytes, "responseBytes");

        RpcPdu response = new RpcPdu(responseBytes);

        int responseCallId = response.getCallId();
        // A mismatched id fails with both ids in the message before the type is looked at.
        if (callId == responseCallId) {
            PduType type = response.getPduType();

            // Switching on a null enum would throw NullPointerException, so a null type falls
            // through to the IOException below instead.
            if (type != null) {
                switch (type) {
                    case RESPONSE:
                        return parseResponsePdu(responseBytes);
                    case BIND_ACK:
                        return parseBindAckPdu(responseBytes);
                    case BIND_NAK:
                        return parseBindNakPdu(responseBytes);
                }
            }

            String message = "Unsupported PDU type in response message: " + response.getPduType();
            throw new IOException(message);
        } else {
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String message = String.format(Locale.US, "Call ID mismatch: %d != %d", Arrays.copyOf(new Object[] {Integer.valueOf(callId), Integer.valueOf(responseCallId)}, 2));
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(locale, format, *args)");
            throw new IOException(message);
        }
    }

    @Override
    public final void writeByte(byte value) {
        super.writeByte(value);
    }

}
