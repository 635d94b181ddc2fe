package app.smb.chunk;

import smb.protocol.SmbBuffer;

/**
 * Base class that reads from a source piece by piece.
 */
public abstract class ChunkSource {
    private long bytesRead;

    /**
     * If there are more chunks to read.
     */
    public abstract boolean hasMore();

    /**
     * The remaining bytes in this source.
     */
    public abstract int remaining();

    /**
     * Read a chunk and store in the provided byte array. Must return the actual number of read bytes.
     */
    protected abstract int readChunk(byte[] chunk);

    /**
     * The number of bytes read from this source.
     */
    public final long getBytesRead() {
        return bytesRead;
    }

    /**
     * Set the number of read bytes.
     */
    protected final void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }

    /**
     * Reads one chunk from this source and puts it in the buffer.
     */
    public final void writeTo(SmbBuffer buffer) {
        // The 64 KiB array caps one chunk, so a source yields at most 65536 bytes per call and
        // callers loop on hasMore() for the rest.
        byte[] bytes = new byte[65536];
        int read = readChunk(bytes);

        buffer.writeBytes(bytes, 0, read);
        // The running total counts only what readChunk reported, so a short final chunk adds its
        // real size.
        bytesRead += read;
    }

    /**
     * Reads the provided amount of chunks in the buffer.
     */
    public final void writeChunks(SmbBuffer buffer, int chunksAmount) {
        byte[] bytes = new byte[65536];

        // Each pass reuses one array; a source that runs dry still gets called and must return 0
        // rather than fail.
        for (int i = 0; i < chunksAmount; i++) {
            int read = readChunk(bytes);
            buffer.writeBytes(bytes, 0, read);
            bytesRead += read;
        }
    }
}
