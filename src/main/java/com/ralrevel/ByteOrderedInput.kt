package com.ralrevel

import java.io.Closeable
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads numbers from a byte array in the byte order set; reading past the end throws
 * EOFException.
 */
class ByteOrderedInput(data: ByteArray) : Closeable {
    private val buffer = ByteBuffer.wrap(data)

    fun setByteOrder(byteOrder: ByteOrder) {
        buffer.order(byteOrder)
    }

    @Throws(EOFException::class)
    private fun need(size: Int): ByteBuffer {
        if (buffer.remaining() < size) throw EOFException()
        return buffer
    }

    fun readShort(): Short = need(2).short

    fun readUnsignedShort(): Int = readShort().toInt() and 0xFFFF

    fun readInt(): Int = need(4).int

    fun readUnsignedInt(): Long = readInt().toLong() and 0xFFFFFFFFL

    fun readFloat(): Float = need(4).float

    fun readDouble(): Double = need(8).double

    override fun close() {
    }
}
