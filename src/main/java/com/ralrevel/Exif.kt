package com.ralrevel

import java.nio.charset.Charset

/**
 * Exif value formats, indexed by format code (1 to 13): their names and the size in bytes of one
 * value of each.
 */
object Exif {
    val ASCII: Charset = Charsets.US_ASCII

    val FORMAT_NAMES = arrayOf("", "BYTE", "STRING", "USHORT", "ULONG", "URATIONAL", "SBYTE"
        , "UNDEFINED", "SSHORT", "SLONG", "SRATIONAL", "SINGLE", "DOUBLE", "IFD")

    val TYPE_SIZES = intArrayOf(0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4)
}
