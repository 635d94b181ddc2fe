package com.selrevan.unrar;

import org.jetbrains.annotations.NotNull;

/**
 * Base class of the legacy archive ciphers.
 */
@SuppressWarnings({
        "PMD.FieldDeclarationsShouldBeAtStartOfClass",
        "PMD.AvoidInstantiatingObjectsInLoops"
})
public abstract class Decryptor {
    /**
     * Companion containing the rotate helper.
     */
    public static final class BitOps {
        private BitOps() {
        }

        /**
         * Rotates {@code value} left by {@code count} bits within a word of {@code width} bits;
         * the result is not masked.
         */
        public final int rotate(final int value, final int count, final int width) {
            // Only correct for 0 < count < width when value fits in width bits; callers mask the
            // bits they keep.
            return value >>> (width - count) | (value << count);
        }
    }

    /**
     * Applies decryption to the provided data.
     *
     * @param data   data buffer.
     * @param offset offset in the data buffer.
     * @param length data length.
     */
    public abstract void decrypt(@NotNull byte[] data, final int offset, final int length);

    /**
     * Companion object.
     */
    public static final BitOps COMPANION = new BitOps();
}
