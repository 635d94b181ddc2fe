/*
 * Gives subclasses an AES-CBC cipher without padding that decrypts buffers in place. A subclass
 * must initialise the cipher through getCipher before decrypt is used. Each decrypt call goes
 * through update rather than doFinal, so successive calls continue one CBC chain.
 */
package com.selrevan.unrar;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public abstract class AesCipher extends Decryptor {
    private final Cipher cipher;

    public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/NOPADDING");
    }

    @Override
    public void decrypt(byte[] buffer, int offset, int length) {
        try {
            cipher.update(buffer, offset, length, buffer, offset);
        } catch (ShortBufferException e) {
            throw AesCipher.<RuntimeException>sneakyThrow(e);
        }
    }

    protected final Cipher getCipher() {
        return cipher;
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
