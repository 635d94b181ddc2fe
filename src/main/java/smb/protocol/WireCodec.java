package smb.protocol;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.UUID;

/**
 * Helpers that translate between protocol types and their wire format.
 */
public final class WireCodec {
    public static final WireCodec INSTANCE = new WireCodec();

    private WireCodec() {
    }

    /**
     * Converts the current wall-clock time to the SMB FILETIME representation (100ns ticks since
     * 1601-01-01) and returns the raw tick count.
     */
    public long currentFileTimeValue() {
        FileTime fileTime = FileTime.COMPANION.now();
        return fileTime.getTicks();
    }

    public void writeFileTime(FileTime fileTime, SmbBuffer buffer) {
        Intrinsics.checkNotNullParameter(fileTime, "fileTime");
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        long value = fileTime.getTicks();
        // FILETIME goes out low 32 bits first, then high 32 bits.
        buffer.putUInt32(value & 0xFFFFFFFFL);
        // Arithmetic shift is harmless here because the mask keeps only the low 32 bits.
        buffer.putUInt32((value >> 32) & 0xFFFFFFFFL);
    }

    /**
     * Writes a UUID as one 32-bit field and two 16-bit fields taken from the most significant
     * bits, followed by the eight bytes of the least significant bits, high byte first.
     */
    public void writeGuid(UUID guid, SmbBuffer buffer) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        Intrinsics.checkNotNullParameter(buffer, "buffer");

        long lsb = guid.getLeastSignificantBits();
        long msb = guid.getMostSignificantBits();

        // Top 32 bits of msb, then the two 16-bit halves below them, so all 64 msb bits are
        // written.
        buffer.putUInt32(msb >>> 32);
        buffer.putUInt16((int) ((msb >>> 16) & 0xFFFFL));
        buffer.putUInt16((int) (msb & 0xFFFFL));
        // The low half goes out big-endian, byte 56..63 first, unlike the little-endian integer
        // fields above.
        writeLong8(buffer, lsb);
    }

    public FileTime readFileTime(SmbBuffer buffer) throws IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        long low = buffer.readUInt32();
        long high = buffer.readUInt32();
        // The inverse of writeFileTime, for example low 0x1, high 0x2 gives ticks 0x200000001.
        long ticks = low | (high << 32);
        return new FileTime(ticks);
    }

    public UUID readGuid(SmbBuffer buffer) throws IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        long time_low = buffer.readUInt32();
        long time_mid = buffer.readUInt16();
        long time_hi = buffer.readUInt16();
        // Rebuilds msb as time_low:time_mid:time_hi, mirroring writeGuid's field split.
        long msb = (time_low << 16 | time_mid) << 16 | time_hi;
        long lsb = readLong8(buffer);
        return new UUID(msb, lsb);
    }

    private long readLong8(SmbBuffer buffer) throws IOException {
        byte[] bytes = buffer.readRawBytes(8);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xff stops sign extension of negative bytes from flooding the high
            // bits.
            value = (value << 8) | (bytes[i] & 0xffL);
        }
        return value;
    }

    private void writeLong8(SmbBuffer buffer, long value) {
        buffer.putRawBytes(
                (byte) (value >> 56),
                (byte) (value >> 48),
                (byte) (value >> 40),
                (byte) (value >> 32),
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value
        );
    }
}
