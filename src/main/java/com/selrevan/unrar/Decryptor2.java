/*
 * Defines how file data read after the headers is wrapped in a checking stream. Subclasses
 * implement decryptStream to return such a stream. ChecksumVerifyingStream sends every read
 * through one method that feeds a running checksum, then tests that checksum when the stream is
 * closed after being fully drained. A mismatch is reported at close, as a password error when
 * strict is set and as a plain IOException otherwise.
 */
package com.selrevan.unrar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * <p>
 * Wraps the stream that file data is read from after the headers
 */
public abstract class Decryptor2 {

	public abstract InputStream decryptStream(InputStream s, byte[] key, boolean strict);

	/** Feeds all read data to a checksum and verifies it on close */
	protected abstract static class ChecksumVerifyingStream extends java.io.FilterInputStream {
		private final boolean strict;
		private final byte[] oneByte;
        public ChecksumVerifyingStream(InputStream s, boolean strict) {
            super(s);
            this.strict = strict;
            oneByte = new byte[1];
        }

		public abstract void updateChecksum(byte[] b, int off, int len);
        public abstract boolean isChecksumValid();

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = super.read(b, off, len);
            if (count > 0) {
                updateChecksum(b, off, count);
            }
            return count;
        }
        @Override
        public final int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public final int read() throws IOException {
            if (read(this.oneByte) < 1) {
                return -1;
            }
            return this.oneByte[0] & 0xff;
        }

        @Override
        public final void close() throws IOException {
            // available() is read before closing because it tells whether all data was consumed; a
            // stream closed partway skips the check, so abandoning a file early never reports a
            // mismatch.
            boolean end = available() == 0;
            super.close();
            if (end && !isChecksumValid()) {
                if (strict) {
                    throw new RarArchive.PasswordException(true);
                }
                throw new IOException("hash mismatch");
            }
        }
    }

}
