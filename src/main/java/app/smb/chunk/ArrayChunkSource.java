package app.smb.chunk;

/**
 * A byte array wrapped to be a ChunkSource.
 */
public final class ArrayChunkSource extends ChunkSource {
    private final byte[] buffer;
    private int offset;
    private int remaining;

    /**
     * Sets the initial parameters.
     *
     * @param data       the byte array to read from
     * @param bytesRead  the amount of already read bytes for this source
     * @param bufOffset  the buffer starting index
     * @param bufLength  the amount of bytes remaining to read
     */
    public ArrayChunkSource(final byte[] data, final long bytesRead, final int bufOffset, final int bufLength) {
        this.buffer = data;
        this.offset = bufOffset;
        this.remaining = bufLength;

        // Starting the count at bytesRead lets a source resume where an earlier one stopped
        // instead of from zero.
        setBytesRead(bytesRead);
    }

    @Override
    public int remaining() {
        return this.remaining;
    }

    @Override
    public boolean hasMore() {
        return (remaining > 0);
    }

    @Override
    protected int readChunk(byte[] chunk) {
        // Copies at most chunk.length bytes, so a 100000 byte range read with a 65536 byte array
        // takes two calls: 65536, then 34464.
        final int toRead = Math.min(chunk.length, this.remaining);
        System.arraycopy(this.buffer, this.offset, chunk, 0, toRead);
        this.offset += toRead;
        // Once remaining reaches 0, hasMore() is false and later reads copy nothing and return 0.
        this.remaining -= toRead;
        return toRead;
    }
}
