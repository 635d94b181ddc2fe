package com.selrevan.asn1

import com.selrevan.asn1.types.Asn1Node
import java.io.Closeable
import java.io.EOFException

/** Reads DER-encoded nodes one after another from bytes. */
class Asn1Reader(private val bytes: ByteArray, private var pos: Int = 0, private val end: Int = bytes.size) : Closeable {

	/** The next node, or null at the end of the data. */
	fun readNode(): Asn1Node? {
		if (pos >= end) return null
		val tag = next()
		var len = next()
		if (len and 0x80 != 0) {
			val n = len and 0x7f
			len = 0
			repeat(n) { len = (len shl 8) or next() }
		}
		if (len < 0 || pos + len > end) throw EOFException()
		val data = bytes.copyOfRange(pos, pos + len)
		pos += len
		return Asn1Node.create(tag, data)
	}

	private fun next(): Int {
		if (pos >= end) throw EOFException()
		return bytes[pos++].toInt() and 0xff
	}

	override fun close() {
	}
}
