/*
 * Builds JCA signatures from raw private-key numbers and returns them in the form SSH sends. Each
 * signer needs init before update and sign, since update or sign on the unset lateinit field
 * throws. RSA output is returned as the JCA gives it. DSA and ECDSA output is DER, which derToRs
 * splits into r and s so that toFixed or PacketWriter can re-encode them.
 */
package com.selrevan.ssh

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.DSAPrivateKeySpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.security.spec.RSAPrivateKeySpec

/** Reads the two INTEGERs of a DER signature SEQUENCE. */
private fun derToRs(der: ByteArray): Pair<BigInteger, BigInteger> {
	// p starts past the SEQUENCE tag and a short-form length byte. A long-form length (high bit
	// set) adds its count of extra length bytes, so 0x81 skips one more.
	var p = 2
	if (der[1].toInt() and 0x80 != 0) p += der[1].toInt() and 0x7f
	fun next(): BigInteger {
		// Each INTEGER is a tag, one length byte, then its content. The signed BigInteger
		// constructor relies on DER's leading zero to keep values positive. Example: 30 06 02 01
		// 05 02 01 07 gives r = 5 and s = 7.
		val len = der[p + 1].toInt() and 0xff
		val v = BigInteger(der.copyOfRange(p + 2, p + 2 + len))
		p += 2 + len
		return v
	}
	val r = next()
	return r to next()
}

/** Unsigned big-endian value in exactly n bytes. */
private fun BigInteger.toFixed(n: Int): ByteArray {
	val b = toByteArray()
	// toByteArray may add a sign byte or come out short. A 21-byte result for a 20-byte slot keeps
	// its last 20 bytes, and a 19-byte result gets one zero byte in front.
	return if (b.size >= n) b.copyOfRange(b.size - n, b.size) else ByteArray(n - b.size) + b
}

/** RSA signature with the hash named by hashName (SHA-1 when empty). */
class RsaSigner(private val hashName: String) {
	private lateinit var sig: Signature

	fun init(privateExponent: BigInteger, modulus: BigInteger) {
		val key = KeyFactory.getInstance("RSA").generatePrivate(RSAPrivateKeySpec(modulus, privateExponent))
		// hashName "SHA256" gives "SHA256withRSA"; an empty name gives "SHA1withRSA".
		sig = Signature.getInstance((hashName.ifEmpty { "SHA1" }) + "withRSA")
		sig.initSign(key)
	}

	fun update(data: ByteArray) = sig.update(data)

	fun sign(): ByteArray = sig.sign()
}

/** DSA signature over SHA-1, given as r and s of 20 bytes each. */
class DsaSigner {
	private lateinit var sig: Signature

	fun init(x: BigInteger, p: BigInteger, q: BigInteger, g: BigInteger) {
		val key = KeyFactory.getInstance("DSA").generatePrivate(DSAPrivateKeySpec(x, p, q, g))
		sig = Signature.getInstance("SHA1withDSA")
		sig.initSign(key)
	}

	fun update(data: ByteArray) = sig.update(data)

	fun sign(): ByteArray {
		val (r, s) = derToRs(sig.sign())
		// The result is the 40-byte concatenation of r and s.
		return r.toFixed(20) + s.toFixed(20)
	}
}

/** ECDSA on NIST curve P-numBits, given as mpint r and mpint s. */
class EcdsaSigner(private val numBits: Int) {
	private lateinit var sig: Signature

	fun init(privateValue: ByteArray) {
		val params = AlgorithmParameters.getInstance("EC").apply {
			init(ECGenParameterSpec("secp${numBits}r1"))
		}.getParameterSpec(ECParameterSpec::class.java)
		val key = KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, privateValue), params))
		val hash = when {
			// The hash follows the curve size: 256 uses SHA256, 384 uses SHA384, and 521 falls
			// through to SHA512.
			numBits <= 256 -> "SHA256"
			numBits <= 384 -> "SHA384"
			else -> "SHA512"
		}
		sig = Signature.getInstance("${hash}withECDSA")
		sig.initSign(key)
	}

	fun update(data: ByteArray) = sig.update(data)

	fun sign(): ByteArray {
		val (r, s) = derToRs(sig.sign())
		return PacketWriter().apply {
			writeBigInteger(r)
			writeBigInteger(s)
		}.toByteArray()
	}
}
