package app.smb.share;

import app.smb.chunk.ArrayChunkSource;
import app.smb.chunk.ChunkSource;
import smb.protocol.smb2.FileId;

import java.io.IOException;

/**
 * Represents a open file.
 */
public final class RemoteFile extends SmbFileHandle {

    public RemoteFile(
            final FileId fileId,
            final DiskShare diskShare,
            final String fileName
    ) {
        super(fileId, diskShare, fileName);
    }

    /**
     * Writes to a remote file from the data provided by the {@link ChunkSource}.
     * Keeps writing chunks until the provider has no more data.
     */
    public int writeFrom(final ChunkSource provider) throws IOException {
        // Adds up the byte count reported by each chunk write, cast to int, so totals above
        // Integer.MAX_VALUE wrap around.
        int totalWrite = 0;

        // Relies on every writeChunk call draining the provider; one that consumes nothing loops
        // here forever.
        while (provider.hasMore()) {
            totalWrite += (int) getShare().writeChunk(getFileId(), provider);
        }

        return totalWrite; // bytes
    }

    /**
     * Writes to a remote file from the data provided by the byte array
     * and specific offset.
     */
    public int writeBuffer(
            final byte[] buffer,
            final long receivedBytes,
            final int bufOffset,
            final int bufLength
    ) throws IOException {
        // receivedBytes only seeds the provider's read count; bufOffset and bufLength choose the
        // slice of the array to send.
        final ChunkSource provider = new ArrayChunkSource(buffer, receivedBytes, bufOffset, bufLength);
        return writeFrom(provider);
    }

}
