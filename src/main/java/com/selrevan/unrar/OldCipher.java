/*
 * Decrypts data by subtracting a running key byte from each byte. The constructor builds a
 * three-byte state from the password, and every decrypted byte advances that state, so decrypt
 * calls must follow the data in stream order.
 */
package com.selrevan.unrar;

import org.jetbrains.annotations.NotNull;

/**
 * Simple byte-wise cipher with a three-byte key state.
 */
@SuppressWarnings({
        "PMD.FieldDeclarationsShouldBeAtStartOfClass"
})
public final class OldCipher extends Decryptor {
    @NotNull
    private final byte[] state;

    @SuppressWarnings("PMD.AvoidUsingOctalValues")
    public OldCipher(@NotNull CharSequence password) {
        super();
        state = new byte[3];
        for (int i = 0; i < password.length(); i++) {
            byte j = (byte) password.charAt(i);
            state[0] = (byte) (state[0] + j);
            state[1] = (byte) (state[1] ^ j);
            state[2] = (byte) (state[2] + j);
            // Rotates left by one within 8 bits, and the byte cast drops the carried bit, so 0x81
            // becomes 0x03.
            state[2] = (byte) COMPANION.rotate(state[2] & 0xff, 1, 8);
        }
    }

    @SuppressWarnings("PMD.AvoidUsingOctalValues")
    @Override
    public void decrypt(@NotNull byte[] data, final int offset, final int length) {
        int endOfs = offset + length;
        for (int i = offset; i < endOfs; ++i) {
            // state[2] stays fixed here and drives state[1], which in turn drives the subtracted
            // key byte.
            state[1] = (byte) (state[1] + state[2]);
            state[0] = (byte) (state[0] + state[1]);
            data[i] -= state[0];
        }
    }
}
