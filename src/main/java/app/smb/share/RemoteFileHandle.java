/*
 * Ties a file id to its share. transceive sends data through the share's ioctl and returns the
 * response bytes, and close asks the share to close that file id.
 */
package app.smb.share;

import app.smb.chunk.ArrayChunkSource;
import smb.protocol.smb2.FileId;

import java.io.Closeable;
import java.io.IOException;

public final class RemoteFileHandle implements Closeable {
    private final FileId fileId;
    private final Share share;

    public RemoteFileHandle(
            final FileId fileId,
            final Share share,
            final String name
    ) {
        this.fileId = fileId;
        this.share = share;
    }

    /**
     * Sends the data in an ioctl and returns the response.
     */
    public byte[] transceive(byte[] data, int outMaxSize) throws IOException {
        // The data is wrapped as a chunk source that starts at index 0 with zero bytes counted as
        // read, passed along with a fixed control code.
        return share.ioctl(fileId, 0x0011c017, new ArrayChunkSource(data, 0L, 0, outMaxSize), -1);
    }

    @Override
    public void close() throws IOException {
        share.closeFile(fileId);
    }
}
