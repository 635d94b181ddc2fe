package smb.protocol;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

/**
 * Payload that reads a single value from the buffer and keeps nothing.
 */
public final class EmptyPayload implements Encodable {
    public EmptyPayload(long value) {
    }

    /**
     * The short is read by the delegated constructor before the null check on buf runs, so a null
     * buffer fails inside readShort.
     */
    public EmptyPayload(SmbBuffer buf) throws IOException {
        this(buf.readShort());
        Intrinsics.checkNotNullParameter(buf, "buf");
    }

    @Override
    public void write(SmbBuffer buf) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        Encodable.DEFAULT.write(this, buf);
        // the default implementation does not return normally
        throw null;
    }
}
