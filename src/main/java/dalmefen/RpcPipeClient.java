/*
 * Sends RPC request PDUs over a named pipe and returns the decoded reply. Each call takes the next
 * call id and has the request stamp it into its header. It sends the encoded bytes through the
 * pipe's transceive, then lets the request check and parse the answer against that same id.
 */
package dalmefen;

import java.io.IOException;

import app.smb.share.RemoteFileHandle;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class RpcPipeClient {

    private final RemoteFileHandle pipe;
    private int callId;

    public RpcPipeClient(RemoteFileHandle namedPipe) {
        Intrinsics.checkNotNullParameter(namedPipe, "namedPipe");

        pipe = namedPipe;
        callId = 1;
    }

    public final RpcPdu call(RpcRequestPdu request) throws IOException {
        Intrinsics.checkNotNullParameter(request, "request");
        // Ids start at 1 and rise by one on every call, even when the exchange then fails.
        int id = this.callId;
        this.callId = id + 1;

        Pair<byte[], Integer> p = request.encodeRequest(id);
        byte[] reply = pipe.transceive(p.getFirst(), p.getSecond());

        return request.decodeResponse(reply, id);
    }
}
