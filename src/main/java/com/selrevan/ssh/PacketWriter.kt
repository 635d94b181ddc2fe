/*
 * Fields are appended in call order to one growing buffer; toByteArray returns a copy, so writing
 * can continue afterwards.
 */
package com.selrevan.ssh

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** Builds SSH wire data: uint32, boolean, string and mpint fields. */
class PacketWriter {
	private val out = ByteArrayOutputStream()

	fun writeInt(v: Int) {
		// write keeps only the low eight bits, so each shift emits one byte, high first.
		out.write(v ushr 24)
		out.write(v ushr 16)
		out.write(v ushr 8)
		out.write(v)
	}

	fun writeBoolean(b: Boolean) = out.write(if (b) 1 else 0)

	fun writeBytes(b: ByteArray) {
		writeInt(b.size)
		out.write(b)
	}

	fun writeString(s: String) = writeBytes(s.toByteArray(Charsets.UTF_8))

	fun writeBigInteger(v: BigInteger) = writeBytes(v.toByteArray())

	fun toByteArray(): ByteArray = out.toByteArray()
}
