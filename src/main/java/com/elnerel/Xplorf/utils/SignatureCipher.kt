/*
 * Decrypts bundled data with a key tied to the app's signing certificate. deriveKey reads an asset
 * and combines it byte by byte with the certificate's signature bytes. It folds the result into 32
 * bytes and caches the key weakly under a lock. decrypt pads its input to a multiple of 16 bytes
 * before running the cipher. decryptString and checksum base64-decode first, then return either
 * UTF-8 text without trailing NULs or a big-endian Int.
 */
package com.elnerel.Xplorf.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.selrevan.util.decodeBase64
import com.selrevan.util.simpleTransform
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.and

class SignatureCipher(private val context: Context) {

    /**
     * Because the reference is weak, the key can be garbage-collected and is then rebuilt on the
     * next call.
     */
    private var cachedKey: WeakReference<SecretKey>? = null

    private val transformation get() = "".simpleTransform(0x16)

    @SuppressLint("PackageManagerGetSignatures")
    private fun deriveKey(): SecretKey {
        // The lock stops concurrent callers from deriving the key twice and overwriting the cache.
        synchronized(this) {
            cachedKey?.get()?.let { return it }

            val key = "".simpleTransform(9).run {
                val env = context.resources.assets.open(this).readBytes()
                val p = context.packageManager
                // API 28 and later read signing info, while older releases use the deprecated
                // signatures field; both take the first signer.
                val sign = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    p.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.apkContentsSigners[0]
                else @Suppress("DEPRECATION") p.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures[0]
                val certificateFactory = CertificateFactory.getInstance("")
                val certificate = certificateFactory.generateCertificate(ByteArrayInputStream(sign.toByteArray())) as X509Certificate
                val d = certificate.signature
                // Using the shorter length keeps the indexing inside both arrays.
                val n = d.size.coerceAtMost(env.size)
                val mixed = ByteArray(n) { i ->
                    (d[i] and env[i]).toByte()
                }
                // fold the mixed bytes into a 32-byte key by summing every 32nd byte
                ByteArray(32) { i ->
                    var sum = 0
                    // n / 32 rounds down, so any bytes after the last full 32-byte row are
                    // ignored, and toByte keeps only the low 8 bits of each sum. For example, n =
                    // 260 gives 8 rows and uses 256 bytes.
                    for (j in 0 until n / 32) sum += mixed[j * 32 + i]
                    sum.toByte()
                }
            }
            // The key algorithm name is the first three characters of the transformation string.
            val dk = SecretKeySpec(key, transformation.take(3))
            cachedKey = WeakReference(dk)
            return dk
        }
    }

    /**
     * trimEnd removes the NUL characters left by block padding.
     */
    fun decryptString(s: String): String =
        decrypt(s.decodeBase64()).toString(Charsets.UTF_8).trimEnd('\u0000')

    fun decrypt(data: ByteArray): ByteArray {
        val c = Cipher.getInstance(transformation)
        c.init(Cipher.DECRYPT_MODE, deriveKey(), IvParameterSpec(iv))
        return c.doFinal(data.blocks())
    }

    fun checksum(s: String): Int =
        decrypt(s.decodeBase64()).int

    companion object {
        private val iv = byteArrayOf()
        /**
         * Returns the byte as 0..255, or 0 past the end, so a short array reads as if zero-filled.
         */
        private fun ByteArray.byteAt(idx: Int) = getOrNull(idx)?.toInt()?.and(0xFF) ?: 0
        /**
         * For example, bytes 01 02 03 04 give 0x01020304.
         */
        private val ByteArray.int: Int get() =
            (byteAt(0) shl 24) or
                    (byteAt(1) shl 16) or
                    (byteAt(2) shl 8) or
                    byteAt(3)

        /**
         * Rounds the size up to the next multiple of 16 and fills the extra bytes with zeros. For
         * example, 20 bytes become 32, and 32 stay unchanged.
         */
        private fun ByteArray.blocks() = if (this.size and 0x0F != 0) ByteArray((size + 0x0F) and 0x0F.inv()).also { copyInto(it) } else this
    }
}
