package com.selrevan.ssh

/**
 * Outgoing SSH message: data starts with the 4-byte packet length and the padding-length byte,
 * the payload (message type first) follows at offset 5.
 */
class Packet @JvmOverloads constructor(size: Int = 1024) {
	val data = ByteArray(size)
	private var pos = HEADER

	/** Payload length written so far. */
	val length: Int get() = pos - HEADER

	fun getMessageType(): Byte = data[HEADER]

	fun startCommand(cmd: Int) {
		pos = HEADER
		putByte(cmd)
	}

	fun startChannelCommand(cmd: Int, recipient: Int) {
		startCommand(cmd)
		putInt(recipient)
	}

	fun putByte(b: Int) {
		data[pos++] = b.toByte()
	}

	fun putBoolean(b: Boolean) = putByte(if (b) 1 else 0)

	fun putInt(v: Int) {
		data[pos++] = (v ushr 24).toByte()
		data[pos++] = (v ushr 16).toByte()
		data[pos++] = (v ushr 8).toByte()
		data[pos++] = v.toByte()
	}

	fun putBytes(b: ByteArray) {
		putInt(b.size)
		System.arraycopy(b, 0, data, pos, b.size)
		pos += b.size
	}

	fun putString(s: String) = putBytes(s.toByteArray(Charsets.UTF_8))

	/** Moves past n bytes already placed in data. */
	fun skip(n: Int) {
		pos += n
	}

	/**
	 * Cuts channel data (type, recipient, length, bytes) after part bytes; returns where the
	 * rest begins.
	 */
	fun splitPayload(part: Int, blockSize: Int, macLength: Int): Int {
		val split = DATA + part
		pos = DATA - 4
		putInt(part)
		pos = split
		return split
	}

	/** Makes the packet carry the len bytes that start at split, as channel data again. */
	fun prepareRemainder(type: Byte, recipient: Int, split: Int, len: Int) {
		System.arraycopy(data, split, data, DATA, len)
		startChannelCommand(type.toInt(), recipient)
		putInt(len)
		pos = DATA + len
	}

	companion object {
		private const val HEADER = 5
		private const val DATA = HEADER + 9
	}
}
