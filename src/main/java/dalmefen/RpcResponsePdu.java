/*
 * Base for parsed RPC replies. After RpcPdu reads the packet, it rejects anything shorter than 24
 * bytes and skips 8 more bytes, so subclasses start reading at the body.
 */
package dalmefen;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public abstract class RpcResponsePdu extends RpcPdu {
    public RpcResponsePdu(byte[] packet) throws IOException {
        super(packet);

        Intrinsics.checkNotNullParameter(packet, "packet");

        int length = getPacketLength();
        if (length < 24) {
            String message = "Response packet length invalid: 24 > " + length;
            throw new IOException(message);
        }

        skip(8);
    }
}
