/*
 * Streams a remote file in chunks of up to bufferSize bytes, each requested from the share at the
 * tracked position. Each response message's array is kept whole, and reads go from the data offset
 * onward. An end-of-file status marks the stream closed, after which remaining() reports -1 and
 * every read returns -1.
 */
package app.smb.share;

import smb.protocol.NtStatus;
import smb.protocol.smb2.SmbHeader;

import java.io.IOException;
import java.io.InputStream;

public class RemoteFileInputStream extends InputStream {

    /**
     * With this zero-length array, the first remaining() call sees 0 >= 0 and fetches a chunk.
     */
    private static final byte[] EMPTY_BUFFER = new byte[0];

    private final RemoteFile file;
    private final int bufferSize;

    /**
     * Set by close or by an end-of-file response; once true, no further chunks are requested.
     */
    private boolean closed;

    /**
     * File offset for the next request, advanced by each response's data length and by skip when
     * nothing is buffered.
     */
    private long position;
    private byte[] buffer = EMPTY_BUFFER;
    private int bufferOffset;

    public RemoteFileInputStream(
            final RemoteFile file,
            final int bufferSize
    ) {
        this.file = file;
        this.bufferSize = bufferSize;
    }

    @Override
    public int available() {
        // remaining() may fetch a chunk over the network and returns -1 when closed, so the result
        // is clamped to 0.
        return Math.max(0, remaining());
    }

    @Override
    public void close() {
        // Only marks the stream as finished; the RemoteFile itself is not closed here.
        this.closed = true;
        this.buffer = EMPTY_BUFFER;
    }

    /**
     * The IOException is rethrown unchecked so that available(), which declares none, can call
     * this.
     */
    private int remaining() {
        try {
            if (closed) {
                return -1;
            }

            // Fetch the next chunk once the buffer is used up
            if (bufferOffset >= buffer.length) {
                fillBuffer();
                if (closed) {
                    return -1;
                }
            }

            return buffer.length - bufferOffset;
        } catch (IOException e) {
            throw RemoteFileInputStream.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public int read() throws IOException {
        if (remaining() <= 0) {
            return -1;
        }

        int tmp = buffer[bufferOffset++];
        // Masking turns a byte such as 0xFF into 255 rather than -1, which would look like end of
        // stream.
        return (0xFF & tmp);
    }

    @Override
    public int read(byte[] b, int dataOffset, int length) throws IOException {
        int remaining = remaining();
        if (remaining <= 0) {
            return remaining;
        }

        // Use as much as available
        final int readSize = Math.min(remaining, length);

        // Copies at most what is left of the current chunk and never fetches a second one in the
        // same call, so with 100 bytes left and length 4096 it returns 100.
        System.arraycopy(buffer, bufferOffset, b, dataOffset, readSize);
        bufferOffset += readSize;
        return readSize;
    }

    /**
     * Skip the given amount of bytes.
     */
    @Override
    public long skip(long skip) {
        if (bufferOffset >= buffer.length) {
            // Nothing is buffered, so only the position moves, with no request, and the next read
            // fetches from there. The full amount is reported even past the end.
            position += skip;
            bufferOffset = 0;
            buffer = EMPTY_BUFFER;

            return skip;
        } else {
            // Skip as much as available
            long skipped = Math.min(buffer.length - bufferOffset, skip);
            // The position already counts the whole chunk, so only the offset moves. With 30 bytes
            // left, skip(100) returns 30.
            bufferOffset += (int) skipped;
            return skipped;
        }
    }

    private void fillBuffer() throws IOException {
        // Read next chunk
        SmbHeader smb = file.getShare().readFile(file.getFileId(), position, bufferSize);

        // End of file closes the stream instead of raising an error.
        if (smb.getStatus() == NtStatus.STATUS_END_OF_FILE) {
            closed = true;
            return;
        } else if (smb.getStatus() != NtStatus.STATUS_SUCCESS) {
            // Any other failing status goes to throwError, and the buffer is left unchanged.
            smb.throwError();
            return;
        }

        ShareResponses.ReadResponse readResponse = new ShareResponses.ReadResponse(smb);
        buffer = smb.getBuffer().getArray();
        bufferOffset = readResponse.getDataOffset();
        // Advances by the data length actually returned, which may be less than bufferSize.
        position += readResponse.getDataLength();
    }

    // Rethrows the exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
