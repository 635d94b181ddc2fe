/*
 * Maps a password, salt and iteration count to derived key material: the key, a hash key and a
 * password-check value.
 */
package com.selrevan.unrar

import java.util.HashMap

internal class CryptCache50 : CryptCache() {
    val entries: HashMap<CacheKey50, CryptKey50>

    class CacheKey50(password: String, salt: ByteArray, private val iterations: Int) : CacheKey(password, salt) {
        override fun equals(other: Any?): Boolean {
            other as CacheKey50
            // Equal passwords and salts with different iteration counts give different keys.
            return super.equals(other) && other.iterations == iterations
        }

        // Extends the parent hash with the iteration count, so it stays consistent with equals.
        override fun hashCode(): Int = super.hashCode() * 31 + iterations
    }

    class CryptKey50(key: ByteArray, val hashKey: ByteArray, val passCheck: ByteArray) : CryptKey(key)

    init {
        entries = HashMap();
    }
}
