/*
 * Verifies decrypted file data by wrapping the stream so that every byte read passes through
 * updateChecksum into a BLAKE2sp digest. isChecksumValid finishes the digest and, when a key is
 * present, replaces it with HMAC-SHA256 under that key before comparing it with the expected
 * value. Because doFinal ends the digest, the check belongs after the last data byte.
 */
package com.selrevan.unrar;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.Blake2spDigest;

/**
 *
 * <p>
 * A {@link Decryptor2} that checks file data against a 32-byte BLAKE2sp hash,
 * optionally hashed with HMAC-SHA256
 */
public final class KeyedDecryptor extends Decryptor2 {
    private final byte[] checkValue;

    @Override
    public InputStream decryptStream(InputStream s, byte[] key, boolean strict) {
        // Each call builds a new stream with a fresh digest, so one decryptor can check several
        // streams. A null key compares the bare digest.
        return new Blake2CheckStream(s, this.checkValue, key, strict);
    }

    public KeyedDecryptor(byte[] checkValue) {
        this.checkValue = checkValue;
    }

    private static final class Blake2CheckStream extends ChecksumVerifyingStream {
        /**
         * Held as passed in; Arrays.equals returns false if its length is not 32.
         */
        private final byte[] expectedCheck;
        private final Blake2spDigest digest;
        private final byte[] key;

        @Override
        public void updateChecksum(byte[] b, int off, int len) {
            this.digest.update(b, off, len);
        }

        @Override
        public boolean isChecksumValid() {
            try {
                // Both the BLAKE2sp output and an HMAC-SHA256 result are 32 bytes, so either form
                // compares against the same check value.
                byte[] result = new byte[32];
                this.digest.doFinal(result, 0);
                if (this.key != null) {
                    // With a key, the digest itself is replaced by its HMAC-SHA256.
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
                    result = mac.doFinal(result);
                }
                return Arrays.equals(result, this.expectedCheck);
            } catch (GeneralSecurityException e) {
                // A failure such as an unavailable HmacSHA256 escapes unchecked, since
                // isChecksumValid declares no exceptions.
                throw sneakyThrow(e);
            }
        }

        public Blake2CheckStream(InputStream s, byte[] checkValue, byte[] key, boolean strict) {
            super(s, strict);
            this.expectedCheck = checkValue;
            this.key = key;
            // The digest is unkeyed; the key only enters through the HMAC step.
            this.digest = new Blake2spDigest(null);
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
