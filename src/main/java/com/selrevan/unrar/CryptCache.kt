/*
 * Base key types for password-derived keys. CacheKey compares password and salt by content, and
 * CryptKey holds the derived key bytes.
 */
package com.selrevan.unrar

import java.util.Arrays

internal abstract class CryptCache {
    open class CacheKey(private val password: String, private val salt: ByteArray) {
        override fun equals(other: Any?): Boolean {
            // Comparing with anything that is not a CacheKey throws ClassCastException instead of
            // returning false.
            other as CacheKey
            return other.password == password && Arrays.equals(other.salt, salt)
        }

        override fun hashCode(): Int = password.hashCode() * 31 + salt.contentHashCode()
    }

    open class CryptKey(val key: ByteArray)
}
