/*
 * Decrypts data by XOR with a keystream. The constructor seeds a four-word state from the
 * password: the Crc32Util checksum of its bytes fills words 0 and 1, and words 2 and 3 mix in CRC
 * table entries for each byte. decrypt updates the state for every byte using the CRC table and
 * the 16-bit right rotations of Rotate16Ops. The state carries over between calls, so data must be
 * passed in stream order.
 */
package com.selrevan.unrar;

import org.jetbrains.annotations.NotNull;

/**
 * Stream cipher whose key state is derived from a checksum of the password.
 */
@SuppressWarnings({
        "PMD.FieldDeclarationsShouldBeAtStartOfClass",
        "PMD.AvoidInstantiatingObjectsInLoops"
})
public final class Rar3Cipher extends Decryptor {

    private final int[] keyState;

    @SuppressWarnings("PMD.ControlFlowWithEmptyLoopBody")
    public Rar3Cipher(@NotNull CharSequence password) {
        super();
        keyState = new int[4];

        byte[] passwordBytes = new byte[password.length()];
        for (int i = 0; i < passwordBytes.length; i++) {
            // Only the low 8 bits of each char are kept.
            passwordBytes[i] = (byte) password.charAt(i);
        }

        int crc = Crc32Util.update$default(passwordBytes, 0, passwordBytes.length, 0, 8, null);
        // The low 16 bits of the checksum go to word 0 and the high 16 bits to word 1.
        keyState[0] = (crc & 0xffff);
        keyState[1] = ((crc >> 16) & 0xffff);
        keyState[2] = keyState[3] = 0;
        for (int i = 0; i < passwordBytes.length; i++) {
            final int passwordByte = passwordBytes[i] & 0xff;
            keyState[2] ^= (Crc32Util.getCrcTable()[passwordByte] ^ passwordByte) & 0xffff;
            keyState[3] += passwordByte + (Crc32Util.getCrcTable()[passwordByte] >> 16);
        }
    }

    @SuppressWarnings("PMD.NonExhaustiveSwitch")
    @Override
    public void decrypt(@NotNull byte[] data, final int offset, final int length) {
        int endOfs = offset + length;
        for (int i = offset; i < endOfs; ++i) {
            keyState[0] += 0x1234;
            // Bits 1 to 8 of word 0 pick one of 256 table entries.
            keyState[1] ^= Crc32Util.getCrcTable()[(keyState[0] & 0x01FE) >>> 1];
            keyState[2] -= (Crc32Util.getCrcTable()[(keyState[0] & 0x01FE) >>> 1] >>> 16);
            keyState[0] ^= keyState[2];
            keyState[3] = COMPANION2.rotate(keyState[3] & 0xffff, 1, 16);
            keyState[3] = (keyState[3] ^ keyState[1]);
            keyState[3] = COMPANION2.rotate(keyState[3] & 0xffff, 1, 16);
            keyState[0] ^= keyState[3];
            // The key byte is bits 8 to 15 of word 0.
            int i1 = (keyState[0] >>> 8) & 0xff;
            data[i] ^= i1;
        }
    }

    /**
     * Companion object.
     */
    public final static class Rotate16Ops {
        private Rotate16Ops() {
        }

        /**
         * Rotates {@code value} right by {@code count} bits within a word of {@code width} bits;
         * the result is not masked.
         */
        private int rotate(final int value, final int count, final int width) {
            // For example, value 0x0003 with count 1 and width 16 gives 0x18001; callers mask the
            // input with 0xffff before each rotation, not the output.
            return value << (width - count) | ((value >>> count));
        }
    }

    /**
     * Companion containing the rotate helper.
     */
    public final static Rar3Cipher.Rotate16Ops COMPANION2 = new Rar3Cipher.Rotate16Ops();
}
