/*
 * Verifies file data against a stored 32-bit check value. decryptStream wraps the input in
 * HmacCheckStream, which accumulates a CRC32 over every byte read. At close it compares the final
 * value with the expected one, first passing it through HMAC-SHA256 when a key is supplied. The
 * data itself passes through unchanged.
 */
package com.selrevan.unrar;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * <p>
 * A {@link Decryptor2} that checks file data against a CRC32 value,
 * optionally hashed with HMAC-SHA256
 */
public final class HashedDecryptor extends Decryptor2 {
    private final int checkValue;

    @Override
    public InputStream decryptStream(InputStream s, byte[] key, boolean strict) {
        return new HmacCheckStream(s, this.checkValue, key, strict);
    }

    public HashedDecryptor(int checkValue) {
        this.checkValue = checkValue;
    }

    private static final class HmacCheckStream extends ChecksumVerifyingStream {
        private final int expectedCheck;
        private int checksum;
        private final byte[] key;

        @Override
        public void updateChecksum(byte[] b, int off, int len) {
            this.checksum = Crc32Util.update(b, off, len, this.checksum);
        }

        @Override
        public boolean isChecksumValid() {
            try {
                // The running CRC starts at all ones and is inverted here to give the final CRC32.
                int result = ~this.checksum;
                if (this.key != null) {
                    // With a key, the CRC's four bytes are taken little-endian and MACed, and the
                    // 32-byte digest is folded into an int by XORing byte j into byte position j
                    // mod 4.
                    byte[] a = new byte[4];

                    for (int i = 0; i < 4; ++i) {
                        a[i] = (byte) (result >> i * 8);
                    }

                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
                    byte[] d = mac.doFinal(a);
                    result = 0;
                    for (int j = 0; j < d.length; ++j) {
                        result ^= (d[j] & 255) << (j & 3) * 8;
                    }
                }
                return result == this.expectedCheck;
            } catch (GeneralSecurityException e) {
                // Rethrows the checked exception unchanged; the return type lets this line be
                // written as a throw.
                throw sneakyThrow(e);
            }
        }

        public HmacCheckStream(InputStream s, int checkValue, byte[] key, boolean strict) {
            super(s, strict);
            this.expectedCheck = checkValue;
            this.key = key;
            this.checksum = -1 /* 0xFFFFFFFF */;
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
