package com.selrevan.ssh

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** CBC block cipher without padding, for decrypting stored private keys. */
abstract class BlockCipher(private val algorithm: String, private val transformation: String) {
	private lateinit var cipher: Cipher

	/** mode is Cipher.ENCRYPT_MODE (1) or DECRYPT_MODE (2). */
	open fun init(mode: Int, key: ByteArray, iv: ByteArray) {
		cipher = Cipher.getInstance(transformation)
		cipher.init(mode, SecretKeySpec(key, algorithm), IvParameterSpec(iv))
	}

	fun doFinal(data: ByteArray): ByteArray = cipher.doFinal(data)

	/** Processes the first len bytes of data into out. */
	fun update(data: ByteArray, len: Int, out: ByteArray) {
		cipher.update(data, 0, len, out, 0)
	}

	abstract class Des(algorithm: String) : BlockCipher(algorithm, "$algorithm/CBC/NoPadding") {
		class TripleDes : Des("DESede")
	}

	/** AES with a key of keyLength bytes, in CBC mode or else CTR. */
	open class Aes(private val keyLength: Int, cbc: Boolean) : BlockCipher("AES", if (cbc) "AES/CBC/NoPadding" else "AES/CTR/NoPadding") {
		override fun init(mode: Int, key: ByteArray, iv: ByteArray) = super.init(mode, key.copyOf(keyLength), iv)

		class Aes256 : Aes(32, true)
	}
}
