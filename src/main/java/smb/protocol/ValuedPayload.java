package smb.protocol;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

/**
 * Payload that reads five fields, skips two bytes and keeps a single value.
 */
public final class ValuedPayload implements Encodable {
    private final long value;

    public ValuedPayload(
            long structureSize,
            long value,
            long valueOffset,
            boolean readDiscard,
            boolean byteModePipe
    ) {
        this.value = value;
    }

    public ValuedPayload(SmbBuffer buf) throws IOException {
        // Fields are read left to right: a 16-bit size, a 64-bit value, a 32-bit offset, then two
        // booleans.
        this(buf.readShort(), buf.readLong(), buf.readUInt32(), buf.readBoolean(), buf.readBoolean());
        Intrinsics.checkNotNullParameter(buf, "buf");
        // Two trailing bytes are consumed so the buffer ends past this payload; their content is
        // dropped.
        buf.skip(2);
    }

    @Override
    public void write(SmbBuffer buf) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        Encodable.DEFAULT.write(this, buf);
        // the default implementation does not return normally
        throw null;
    }

    /**
     * Only the second constructor argument is kept; the others are read and discarded.
     */
    public final long getValue() {
        return value;
    }
}
