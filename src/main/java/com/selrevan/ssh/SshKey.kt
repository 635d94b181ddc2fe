/*
 * Loads SSH private keys from three encodings (a binary length-prefixed blob, PuTTY version 2
 * text, and PEM with ASN.1 contents) into per-algorithm subclasses that can sign data and
 * re-encode themselves. parseKeyBytes picks the format: the binary path builds a subclass from the
 * public fields and then reads the private section, the PuTTY path reads header fields and base64
 * sections, and the PEM path decodes, optionally decrypts, and reads an ASN.1 sequence. Each key
 * keeps its private half in privateValue or, while still locked, in encryptedPrivate. decrypt must
 * succeed before sign, because sign reads privateValue directly.
 */
package com.selrevan.ssh

import android.util.Base64
import com.selrevan.asn1.Asn1Reader
import com.selrevan.asn1.types.Asn1Integer
import com.selrevan.asn1.types.Asn1Node
import com.selrevan.asn1.types.Asn1Sequence
import com.selrevan.asn1.types.Asn1Tagged
import com.selrevan.asn1.types.Asn1Type
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.util.Locale
import java.util.StringTokenizer
import kotlin.math.min

/**
 * Subclasses supply the key type and public parameters; this base holds the private half and the
 * shared blob layout.
 */
abstract class SshKey {

	/**
	 * Private scalar used by sign; it stays null until it is loaded or decrypted.
	 */
	protected var privateValue: BigInteger? = null
	/**
	 * Non-null means the private part is still ciphertext and the key is locked.
	 */
	protected var encryptedPrivate: ByteArray? = null

	open val isEncrypted: Boolean get() = encryptedPrivate != null

	/**
	 * Returns a writer rather than bytes so that encode can append the private section after the
	 * public fields.
	 */
	abstract fun buildPublicBlob(): PacketWriter
	@Throws(GeneralSecurityException::class)
	abstract fun sign(data: ByteArray): ByteArray
	abstract fun getKeyType(): String

	/**
	 * Reads one length-prefixed big integer from the plaintext private section into privateValue.
	 */
	private fun parsePublicBlob(bs: ByteArray) {
		val reader = PacketBuffer(bs)
		privateValue = reader.nextBigInteger()
	}

	/**
	 * Reads the same layout that encode writes after the public fields: a string, a boolean flag,
	 * then either ciphertext bytes or the private integer.
	 */
	private fun parsePrivateBlob(buf: PacketBuffer) {
		buf.nextString()
		if (buf.nextBoolean())
			encryptedPrivate = buf.nextBytes()
		else
			privateValue = buf.nextBigInteger()
	}

	/**
	 * Writes the key type string first, then each argument as length-prefixed bytes; this is used
	 * for both public blobs and signature blobs.
	 */
	protected fun buildBlob(vararg args: ByteArray): PacketWriter {
		val writer = PacketWriter()
		writer.writeString(getKeyType())
		for (a in args)
			writer.writeBytes(a)
		return writer
	}

	/**
	 * Returns without doing anything when there is nothing to decrypt. A parse failure is reported
	 * as a wrong password, and encryptedPrivate is cleared only on success, so a failed attempt
	 * leaves the key locked and it can be tried again.
	 */
	open fun decrypt(password: String) {
		val enc = encryptedPrivate ?: return
		val passwordBytes = password.toByteArray(Charsets.UTF_8)
		val plain = deriveAndDecrypt(enc, passwordBytes)
		try {
			parsePublicBlob(plain)
		} catch (e: IOException) {
			throw InvalidKeyException("Failed to decrypt private key with given password")
		}
		encryptedPrivate = null
	}

	/**
	 * Writes public fields, an empty string, then a flag: true followed by ciphertext, or false
	 * followed by the private integer if one is present.
	 */
	open fun encode(): ByteArray {
		val writer = buildPublicBlob()
		writer.writeString("")
		var ep = encryptedPrivate
		writer.writeBoolean(ep != null)
		if (ep != null) {
			writer.writeBytes(ep)
		} else {
			val pv = privateValue
			if (pv != null)
				writer.writeBigInteger(pv)
		}
		return writer.toByteArray()
	}

	/**
	 * Constructed from a buffer, it reads the exponent bytes and then the modulus, the same order
	 * buildPublicBlob writes them.
	 */
	private class RsaPrivateKey(private val exponent: ByteArray, private val modulus: BigInteger) : SshKey() {
		@Throws(IOException::class)
		constructor(buf: PacketBuffer) : this(buf.nextBytes(), buf.nextBigInteger())

		override fun buildPublicBlob(): PacketWriter {
			return buildBlob(exponent, modulus.toByteArray())
		}

		/**
		 * Throws if privateValue is still null, that is, before a successful decrypt; the
		 * signature is wrapped in a type-prefixed blob.
		 */
		override fun sign(data: ByteArray): ByteArray {
			val signer = RsaSigner("")
			signer.init(privateValue!!, modulus)
			signer.update(data)
			return buildBlob(signer.sign()).toByteArray()
		}

		override fun getKeyType(): String = "ssh-rsa"
	}

	/**
	 * The buffer constructor reads the three group parameters and then the public key bytes,
	 * matching buildPublicBlob.
	 */
	private class DsaPrivateKey(private val prime: BigInteger, private val subprime: BigInteger, private val generator: BigInteger, private val publicKey: ByteArray) : SshKey() {
		@Throws(IOException::class)
		constructor(buf: PacketBuffer) : this(buf.nextBigInteger(), buf.nextBigInteger(), buf.nextBigInteger(), buf.nextBytes())

		override fun buildPublicBlob(): PacketWriter {
			val key = buildBlob(prime.toByteArray(), subprime.toByteArray(), generator.toByteArray(), publicKey)
			return key
		}

		override fun sign(data: ByteArray): ByteArray {
			val signer = DsaSigner()
			signer.init(privateValue!!, prime, subprime, generator)
			signer.update(data)
			return buildBlob(signer.sign()).toByteArray()
		}

		override fun getKeyType(): String = ""
	}

	/**
	 * Holds the whole PEM text while no password is known; decrypt re-runs the PEM parse with the
	 * password and then delegates every operation to the resulting key.
	 */
	private class EncryptedPrivateKey constructor(keyData: ByteArray) : SshKey() {
		private var decryptedKey: SshKey? = null

		init {
			encryptedPrivate = keyData
		}

		override fun decrypt(password: String) {
			decryptedKey = parsePemKey(encryptedPrivate!!, password)
		}

		/**
		 * Before decryption this returns the original PEM bytes, so a locked key can still be
		 * stored.
		 */
		override fun encode(): ByteArray {
			return decryptedKey?.encode() ?: encryptedPrivate ?: throw IllegalStateException("Key is encrypted")
		}

		/**
		 * Each delegating member throws until decrypt has produced a key.
		 */
		override fun getKeyType(): String = decryptedKey?.getKeyType() ?: throw IllegalStateException("Key is encrypted")
		override fun buildPublicBlob(): PacketWriter = decryptedKey?.buildPublicBlob() ?: throw IllegalStateException("Key is encrypted")
		override fun sign(data: ByteArray): ByteArray = decryptedKey?.sign(data) ?: throw IllegalStateException("Key is encrypted")
		override val isEncrypted: Boolean get() = decryptedKey == null

	}

	private class EcdsaPrivateKey(private val curve: String, private val publicPoint: ByteArray) : SshKey() {
		/**
		 * Takes the bit size from the last three characters of the curve name, e.g. "nistp256"
		 * gives 256; a name not ending in digits throws NumberFormatException.
		 */
		private val numBits = curve.takeLast(3).toInt()

		@Throws(IOException::class)
		constructor(buf: PacketBuffer) : this(buf.nextString(), buf.nextBytes())

		override fun getKeyType(): String = "ecdsa-sha2-nistp$numBits"

		override fun buildPublicBlob(): PacketWriter {
			val data = buildBlob(curve.toByteArray(Charsets.UTF_8), publicPoint)
			return data
		}

		override fun sign(data: ByteArray): ByteArray {
			val signer = EcdsaSigner(numBits)
			// The scalar is passed as two's-complement bytes, so it may carry a leading zero byte.
			signer.init(privateValue!!.toByteArray())
			signer.update(data)
			return buildBlob(signer.sign()).toByteArray()
		}
	}


	companion object {
		/**
		 * Lines that do not split into exactly two tokens are skipped, as are unknown headers.
		 * Header names are compared case-insensitively. A line-count header consumes its base64
		 * lines immediately, so those lines never reach the loop.
		 */
		private fun parsePuttyKey(`in`: BufferedReader): SshKey {
			var type: String? = null
			var pub: ByteArray? = null
			var priv: ByteArray? = null
			var encryption: String? = null

			while (true) {
				var line: String? = `in`.readLine() ?: break
				val tokens = line!!.split(*charArrayOf())
				if (tokens.size != 2)
					continue

				line = tokens[0].trim()
				val value = tokens[1].trim()

				when (line.lowercase(Locale.ROOT)) {
					"putty-user-key-file-2" -> {
						type = value
					}
					"encryption" -> {
						encryption = value
					}
					"public-lines" -> {
						pub = readBase64Lines(`in`, value.toInt())
					}
					"private-lines" -> {
						priv = readBase64Lines(`in`, value.toInt())
					}
				}
			}
			if (type == null)
				throw IllegalStateException("'type' not found")
			if (pub == null)
				throw IllegalStateException("'public-lines' not found")
			if (priv == null)
				throw IllegalStateException("'private-lines' not found")

			// The type string inside the public section selects the subclass, and the rest of that
			// section feeds its constructor.
			val reader = PacketBuffer(pub)
			val keyType = reader.nextString()
			val key: SshKey = when {
				keyType == "ssh-rsa" -> RsaPrivateKey(reader)
				keyType == "" -> DsaPrivateKey(reader)
				keyType.startsWith("ecdsa-sha2-nistp") -> EcdsaPrivateKey(reader)
				else -> throw IllegalStateException("Unsupported key type: $keyType")
			}

			// With no encryption header or "none", the private section is parsed at once; with
			// aes256-cbc it is stored for decrypt.
			if (encryption != null) {
				when (encryption) {
					"none" -> key.parsePublicBlob(priv)
					"aes256-cbc" -> key.encryptedPrivate = priv
					else -> throw IllegalStateException("Unsupported encryption: $encryption")
				}
			} else {
				key.parsePublicBlob(priv)
			}
			return key
		}


		@Throws(IOException::class)
		private fun readBase64Lines(`in`: BufferedReader, lc: Int): ByteArray {
			val data = StringBuilder(lc * 80)
			for (i in 0 until lc)
				data.append(`in`.readLine())
			return Base64.decode(data.toString(), Base64.DEFAULT)
		}

		/**
		 * Body lines are trimmed and joined until the END marker. A Proc-Type ENCRYPTED line marks
		 * the body as encrypted, and another header supplies the comma-separated cipher name and
		 * hex IV.
		 */
		private fun parsePemKey(data: ByteArray, password: String?): SshKey {
			val reader = BufferedReader(InputStreamReader(ByteArrayInputStream(data)))
			val sb = StringBuilder()
			var initVector: String? = null

			var line: String?
			var encrypted = false
			var type: String? = null

			while (true) {
				line = reader.readLine() ?: break
				if (line.startsWith("")) {
					if (type != null)
						throw IllegalStateException("type already set")
					line = line.substring(10).trim()
					val items = line.split(*charArrayOf())
					if (items.size == 3) {
						check(items[1] == "PRIVATE")
						check(items[2].endsWith("KEY-----"))
						line = items[0]
					}
					type = line
				} else if (line.startsWith("Proc-Type: 4,ENCRYPTED")) {
					encrypted = true
				} else if (line.startsWith("")) {
					initVector = line.substring(9).trim()
				} else if (line.startsWith("-----END")) {
					break
				} else {
					sb.append(line.trim())
				}

			}

			val keyData = sb.toString()
			if (keyData.isEmpty())
				throw IllegalStateException("No data")

			var keyBytes = Base64.decode(keyData, Base64.DEFAULT)
			// Without a password the original text is wrapped, so decrypt can later repeat this
			// whole parse.
			if (encrypted) {
				if (password.isNullOrEmpty())
					return EncryptedPrivateKey(data)
				val st = StringTokenizer(initVector, ",")
				val cipherName = st.nextToken()
				initVector = st.nextToken()
				val iv = hexToBytes(initVector!!)
				val cipher: BlockCipher = when {
					cipherName == "DES-EDE3-CBC" -> BlockCipher.Des.TripleDes().also {
						it.init(2, deriveKeyMaterial(password, iv, 24), iv)
					}
					cipherName.startsWith("AES-") && cipherName.endsWith("-CBC") -> {
						// The key length comes from the cipher name: "AES-128-CBC" gives "128",
						// which is 16 bytes; only the first 8 IV bytes salt the derivation.
						val length = cipherName.substring(4, 7).toInt() / 8
						BlockCipher.Aes(length, true).also {
							it.init(2, deriveKeyMaterial(password, iv.copyOf(8), length), iv)
						}
					}
					else -> throw IllegalStateException("unknown encryption with private key: $cipherName")
				}
				keyBytes = cipher.doFinal(keyBytes)
			}

			// The top-level node must be a sequence; if no node is read, the result is
			// EOFException.
			val list = Asn1Reader(keyBytes).use { reader -> reader.readNode()?.value as List<*>? }
			if (list == null) throw EOFException()

			val key = when (type) {
				"RSA" -> {
					// Follows the PKCS#1 field order: version, modulus, public exponent, private
					// exponent.
					val exponent = (list[2] as Asn1Integer).data
					val modulus = (list[1] as Asn1Integer).value
					val key = RsaPrivateKey(exponent, modulus)
					key.privateValue = (list[3] as Asn1Integer).value
					key
				}
				"DSA" -> {
					// Fields after the version are p, q, g, the public value and then the private
					// value.
					val prime = (list[1] as Asn1Integer).value
					val subPrime = (list[2] as Asn1Integer).value
					val generator = (list[3] as Asn1Integer).value
					val pKey = (list[4] as Asn1Integer).data
					val key = DsaPrivateKey(prime, subPrime, generator, pKey)
					key.privateValue = (list[5] as Asn1Integer).value
					key
				}
				"" -> {
					val seq = (list[3] as Asn1Tagged).getObject(Asn1Type.SEQUENCE.tag) as Asn1Sequence
					val pKey = seq.get(0).data
					val key = EcdsaPrivateKey("nistp521", pKey)
					// A zero byte is prepended so the scalar reads as non-negative: byte 0x80
					// becomes 128, not -128.
					key.privateValue = BigInteger(byteArrayOf(0) + (list[1] as Asn1Node).data)
					key
				}
				else -> throw IllegalStateException("Unsupported key type: $type")
			}
			return key
		}

		/**
		 * Two SHA-1 digests, each over a 4-byte big-endian counter (0, then 1) followed by the
		 * password, fill a 40-byte key; AES then runs with an all-zero IV, and the output is as
		 * long as the input.
		 */
		private fun deriveAndDecrypt(data: ByteArray, passwordBytes: ByteArray): ByteArray {
			val md = MessageDigest.getInstance("SHA-1")
			val buf = ByteArray(4)
			val key = ByteArray(40)
			for (a in 0..1) {
				md.reset()
				buf[3] = a.toByte()
				md.update(buf)
				md.update(passwordBytes)
				System.arraycopy(md.digest(), 0, key, a * 20, 20)
			}
			val aes = BlockCipher.Aes.Aes256().also {
				it.init(2, key, ByteArray(16))
			}
			return ByteArray(data.size).also { aes.update(data, data.size, it) }
		}


		/**
		 * Builds key material as D1 = H(password, iv) and Di = H(D(i-1), password, iv), because
		 * digest() resets the hasher before the previous hash is fed back. Blocks are
		 * concatenated, and the last one is cut short: with 16-byte digests, a 24-byte key takes
		 * all of D1 and 8 bytes of D2.
		 */
		private fun deriveKeyMaterial(password: String, iv: ByteArray, requiredLength: Int): ByteArray {
			val passwordBytes = password.toByteArray(Charsets.UTF_8)
			val keyMaterial = ByteArray(requiredLength)
			var bufferSize = 0

			val md = MessageDigest.getInstance("")

			while (true) {
				md.update(passwordBytes)
				md.update(iv)

				val hash = md.digest()
				val toWrite = min(requiredLength - bufferSize, hash.size)
				hash.copyInto(keyMaterial, bufferSize, endIndex = toWrite)
				bufferSize += toWrite

				if (bufferSize == requiredLength)
					return keyMaterial

				// Prepare to hash again:
				md.update(hash)
			}
		}


		/**
		 * Reads the whole stream into memory and hands it to parseKeyBytes.
		 */
		@Throws(IOException::class)
		fun readKey(`in`: InputStream): SshKey = parseKeyBytes(`in`.readBytes())


		/**
		 * Converts each pair of hex digits to one byte, e.g. "0A1F" gives 10 and 31; an odd-length
		 * string throws.
		 */
		private fun hexToBytes(s: String): ByteArray {
			val bytes = ArrayList<Byte>(s.length / 2)
			for (i in s.indices step 2) {
				val b = s.substring(i, i + 2).toInt(16).toByte()
				bytes.add(b)
			}
			return bytes.toByteArray()
		}

		@Throws(IOException::class)
		fun parseKeyBytes(data: ByteArray): SshKey {
			val key: SshKey
			// Try opening the binary key format:
			if (data.size > 11 && data[0].toInt() == 0 && data[1].toInt() == 0 && data[2].toInt() == 0 && data[3] in 7..20) {
				val reader = PacketBuffer(data)
				val type = reader.nextString()
				key = when (type) {
					"ssh-rsa" -> RsaPrivateKey(reader)
					"ssh-dss" -> DsaPrivateKey(reader)
					"ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521" -> EcdsaPrivateKey(reader)
					else -> throw IOException("invalid key $type")
				}
				key.parsePrivateBlob(reader)
				return key
			}

			// Try opening the PuTTY key format:
			val reader = BufferedReader(InputStreamReader(ByteArrayInputStream(data)))
			// The mark lets reset rewind so parsePuttyKey also sees the first header line, which
			// must fit within 1000 characters.
			reader.mark(1000)
			val firstLine = reader.readLine()
			if (firstLine.startsWith("PuTTY-User-Key-File-2")) {
				reader.reset()
				key = parsePuttyKey(reader)
			} else if (firstLine.startsWith("")) {
				// The PEM parser re-reads the raw bytes from the start instead of continuing with
				// this reader.
				key = parsePemKey(data, null)
			} else {
				throw IllegalStateException("Unsupported file format ($firstLine)")
			}
			return key
		}
	}
}
