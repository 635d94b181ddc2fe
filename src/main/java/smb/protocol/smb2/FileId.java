/*
 * Holds a file handle as two byte arrays and writes them back in the same order. The arrays are
 * either read from a buffer as two 8-byte blocks or passed in directly.
 */
package smb.protocol.smb2;

import kotlin.jvm.internal.Intrinsics;
import smb.protocol.SmbBuffer;

import java.io.IOException;
import java.util.Arrays;

public final class FileId {
    private final byte[] persistentHandle;
    private final byte[] volatileHandle;

    public FileId(SmbBuffer buffer) throws IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.persistentHandle = buffer.readRawBytes(8);
        this.volatileHandle = buffer.readRawBytes(8);
    }

    /**
     * Keeps the given arrays without copying them or checking their length. write emits whatever
     * length they have, and later changes made by the caller show up in the output.
     */
    public FileId(byte[] persistentHandle, byte[] volatileHandle) {
        Intrinsics.checkNotNullParameter(persistentHandle, "persistentHandle");
        Intrinsics.checkNotNullParameter(volatileHandle, "volatileHandle");
        this.persistentHandle = persistentHandle;
        this.volatileHandle = volatileHandle;
    }

    public final void write(SmbBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        byte[] persistentHandle = this.persistentHandle;
        buffer.putRawBytes(Arrays.copyOf(persistentHandle, persistentHandle.length));
        byte[] volatileHandle = this.volatileHandle;
        buffer.putRawBytes(Arrays.copyOf(volatileHandle, volatileHandle.length));
    }
}
