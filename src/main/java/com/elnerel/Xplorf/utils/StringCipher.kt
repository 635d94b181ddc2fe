/*
 * Encrypts and decrypts strings with a password-based key built from a numeric pin. The key is
 * made from the pin's decimal text and a fixed salt, then cached weakly under a lock. encrypt
 * wraps any failure in a RuntimeException. decrypt returns null on any failure and otherwise
 * strips a leading marker from the result.
 */
package com.elnerel.Xplorf.utils

import com.selrevan.util.simpleTransform
import java.lang.ref.WeakReference
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object StringCipher {
    private val iv = byteArrayOf()
    private val salt = byteArrayOf()
    private var cachedKey: WeakReference<SecretKey>? = null

    private fun deriveKey(pin: Long): Key {
        synchronized(this) {
            cachedKey?.get()?.let { return it }

            val factory = SecretKeyFactory.getInstance("".simpleTransform(0x13))
            // 0x10 sets 16 iterations and 0x100 sets a 256-bit key length.
            val spec = PBEKeySpec(pin.toString().toCharArray(), salt, 0x10, 0x100)
            val dk = factory.generateSecret(spec)
            val key = SecretKeySpec(dk.encoded, "AES")
            cachedKey = WeakReference(key)
            return dk
        }
    }

    fun encrypt(value: String, pin: Long): ByteArray = try {
        val c = Cipher.getInstance("".simpleTransform(0x13))
        c.init(Cipher.ENCRYPT_MODE, deriveKey(pin), IvParameterSpec(iv))
        c.doFinal(("" + value).toByteArray())
    } catch (e: Exception) { throw RuntimeException("Invalid environment", e) }

    fun decrypt(obfuscated: ByteArray, pin: Long): String? = try {
        val c = Cipher.getInstance("".simpleTransform(0x13))
        c.init(Cipher.DECRYPT_MODE, deriveKey(pin), IvParameterSpec(iv))
        val d = c.doFinal(obfuscated)?.toString(Charsets.UTF_8)
        // When the prefix check passes, the text after its first 14 characters is returned;
        // otherwise the result is null.
        if (d != null && "".let { d.startsWith(it) }) d.substring(14) else null
    } catch (e: Exception) { null }
}
