package com.ralrevel

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

class ExifEntry
    /**
     * The first parameter is the format code that getValue dispatches on and that format returns;
     * count is the number of elements, not of bytes, for the numeric formats.
     */
    constructor(private val ASCII_HEADER: Int, private val count: Int, offset: Long, val data: ByteArray)
{
    // Construct an entry from already-packed data.
    private constructor(tag: Int, count: Int, data: ByteArray) : this(tag, count
        , -1L, data)

    /**
     * The Exif data format of this entry.
     */
    val format: Int get() = ASCII_HEADER

    // Accepts exactly one element: a single Ratio, int, long or double, or numeric text. Several
    // elements make single() throw, and a null or unmatched result ends in NumberFormatException.
    fun toDouble(byteOrder: ByteOrder): Double {
        when (val obj: Any? = getValue(byteOrder, Exif.ASCII)) {
            is Array<*> -> {
                val rational = obj.single() as? Ratio ?: throw NumberFormatException()
                return rational.toDouble()
            }
            is IntArray -> return obj.single().toDouble()
            is LongArray -> return obj.single().toDouble()
            is DoubleArray -> return obj.single()
            is String -> return obj.toDouble()
        }
        throw NumberFormatException("Couldn't find a double value")
    }

    // Only a one-element integer array or numeric text is accepted; Ratio and floating-point
    // results fall through to the exception.
    fun toInt(byteOrder: ByteOrder): Int {
        when (val obj: Any? = getValue(byteOrder, Exif.ASCII)) {
            is IntArray -> return obj.single()
            is LongArray -> return obj.single().toInt()
            is String -> return obj.toInt()
        }
        throw NumberFormatException("Couldn't find integer value")
    }

    // Arrays are joined with commas, e.g. an IntArray of 1 and 2 gives "1,2"; null when getValue
    // yields nothing usable.
    fun getValueString(byteOrder: ByteOrder, charset: Charset): String? {
        when (val obj: Any? = getValue(byteOrder, charset)) {
            is String -> return obj
            is Array<*> -> return obj.joinToString(",")
            is IntArray -> return obj.joinToString(",")
            is LongArray -> return obj.joinToString(",")
            is DoubleArray -> return obj.joinToString(",")
        }
        return null
    }

    // Decodes count elements from data. Each branch assigns value only after all reads finish, so
    // an IOException partway through makes the result null. The return inside use leaves getValue
    // directly because use is inline.
    fun getValue(byteOrder: ByteOrder, charset: Charset): Any? {
        var value: Any? = null
        return try { ByteOrderedInput(data).use { input ->
            input.setByteOrder(byteOrder)
            when (ASCII_HEADER) {
                1, 6 -> {
                    // A single byte 0 or 1 is shown as the digit "0" or "1" rather than as a
                    // control character.
                    if (data.size == 1 && data[0] in (0.toByte())..(1.toByte())) {
                        value = String(charArrayOf((data[0] + '0'.code.toByte()).toChar()))
                    } else {
                        value = String(data, Exif.ASCII)
                    }
                }
                2, 7 -> {
                    var startIndex = 0
                    // Only when at least eight bytes are present is the eight-byte prefix
                    // compared.
                    if (count >= 8) {
                        val prefix = data.copyOfRange(0, 8)
                        // A prefix equal to UNICODE_HEADER is skipped, and the rest is decoded
                        // below with charset.
                        if (prefix.contentEquals(UNICODE_HEADER)) {
                            startIndex = 8
                        } else if (prefix.contentEquals(UNICODE_HEADER_BYTES)) {
                            startIndex = 8
                            // A prefix equal to UNICODE_HEADER_BYTES makes the remaining count - 8
                            // bytes decode as UTF-16 in the given byte order, with no zero-byte
                            // cut-off and no control-character filtering.
                            return String(data, startIndex, count - startIndex
                                , if (byteOrder == ByteOrder.LITTLE_ENDIAN) Charsets.UTF_16LE else Charsets.UTF_16BE)
                        }
                    }
                    // Text ends at the first zero byte
                    var endIndex = startIndex
                    while (endIndex < count && data[endIndex].toInt() != 0) {
                        endIndex++
                    }
                    val byteArray = data.copyOfRange(startIndex, endIndex)
                    for (i in byteArray.indices) {
                        // Control bytes other than newline become '?', e.g. 'A', tab, 'B', 0 gives
                        // "A?B". Bytes above 127 are negative as Byte, so they fall outside the
                        // range and pass unchanged.
                        if (byteArray[i] in (0.toByte())..(31.toByte()) && byteArray[i] != '\n'.code.toByte()) {
                            byteArray[i] = '?'.code.toByte()
                        }
                    }
                    value = String(byteArray, charset)
                }
                4 -> {
                    val longs = LongArray(count)
                    for (i in 0 until count) {
                        longs[i] = input.readUnsignedInt().toLong()
                    }
                    value = longs
                }
                5 -> {
                    // Each Ratio reads its numerator first and then its denominator, the order in
                    // which createRationals writes them.
                    value = Array(count) { Ratio(input.readUnsignedInt().toLong(), input.readUnsignedInt().toLong()) }
                }
                8 -> {
                    val ints = IntArray(count)
                    for (i in 0 until count) {
                        ints[i] = input.readShort().toInt()
                    }
                    value = ints
                }
                9 -> {
                    val ints = IntArray(count)
                    for (i in 0 until count) {
                        ints[i] = input.readInt()
                    }
                    value = ints
                }
                10 -> {
                    // Same layout as format 5, but each part is read with the signed readInt.
                    value = Array(count) { Ratio(input.readInt().toLong(), input.readInt().toLong()) }
                }
                11 -> {
                    val doubles = DoubleArray(count)
                    for (i in 0 until count) {
                        doubles[i] = input.readFloat().toDouble()
                    }
                    value = doubles
                }
                12 -> {
                    val doubles = DoubleArray(count)
                    for (i in 0 until count) {
                        doubles[i] = input.readDouble()
                    }
                    value = doubles
                }
                3 -> {
                    val ints = IntArray(count)
                    for (i in 0 until count) {
                        // The bytes that createShorts writes are read back here.
                        ints[i] = input.readUnsignedShort()
                    }
                    value = ints
                }
                else -> { }
            }
        } ; value
        } catch (ex: IOException) {
            value
        }
    }

    override fun toString(): String {
        // The format code indexes Exif.FORMAT_NAMES; only the name and the byte length are shown,
        // not the value.
        return "(${Exif.FORMAT_NAMES[ASCII_HEADER]}" +
                ", data length:${data.size}" +
                ")"
    }

    // Helpers that create ExifEntry instances.
    companion object
    {
        private val UNICODE_HEADER = byteArrayOf(
            'A'.code.toByte(), 'S'.code.toByte(), 'C'.code.toByte(), 'I'.code.toByte(),
            'I'.code.toByte(), 0, 0, 0)

        private val UNICODE_HEADER_BYTES = "UNICODE\u0000".toByteArray(charset = Charsets.UTF_8)

        fun createShort(value: Int, byteOrder: ByteOrder): ExifEntry {
            return createShorts(intArrayOf(value), byteOrder)
        }

        fun createShorts(values: IntArray, byteOrder: ByteOrder): ExifEntry {
            // The buffer holds TYPE_SIZES[3] bytes per value, and ByteBuffer.order fixes how
            // putShort lays out each one.
            val buf = ByteBuffer.wrap(ByteArray(Exif.TYPE_SIZES[3] * values.size))
            buf.order(byteOrder)
            for (value in values) {
                // toShort keeps only the low 16 bits, e.g. 70000 is stored as 4464.
                buf.putShort(value.toShort())
            }
            return ExifEntry(3, values.size, buf.array())
        }

        fun createLong(value: Long, byteOrder: ByteOrder): ExifEntry {
            return createLongs(longArrayOf(value), byteOrder)
        }

        fun createLongs(values: LongArray, byteOrder: ByteOrder): ExifEntry {
            val buf = ByteBuffer.wrap(ByteArray(Exif.TYPE_SIZES[4] * values.size))
            buf.order(byteOrder)
            for (value in values) {
                // toInt keeps only the low 32 bits of each Long, e.g. 4294967296 is stored as 0.
                buf.putInt(value.toInt())
            }
            return ExifEntry(4, values.size, buf.array())
        }

        fun createRational(value: Ratio, byteOrder: ByteOrder): ExifEntry {
            return createRationals(arrayOf(value), byteOrder)
        }

        fun createRationals(
            values: Array<Ratio>,
            byteOrder: ByteOrder
        ): ExifEntry {
            val buf = ByteBuffer.wrap(ByteArray(Exif.TYPE_SIZES[5] * values.size))
            buf.order(byteOrder)
            for (value in values) {
                // Numerator and denominator each pass through toInt, so each part keeps only its
                // low 32 bits.
                buf.putInt(value.numerator.toInt())
                buf.putInt(value.denominator.toInt())
            }
            return ExifEntry(5, values.size, buf.array())
        }

        fun createAscii(value: String): ExifEntry {
            // A NUL terminator is appended and counted, e.g. "abc" gives four bytes and count 4;
            // getValue for format 2 stops at that zero.
            val ascii = (value + '\u0000').toByteArray(Exif.ASCII)
            return ExifEntry(2, ascii.size, ascii)
        }
    }
}
