package com.ralrevel

import com.selrevan.util.readFully
import java.io.InputStream
import java.nio.charset.Charset

/**
 * The whole content of a text file of known size, read at once and decoded with the charset.
 */
class TextContent(input: InputStream, size: Int, charset: Charset) {
	val bytes = ByteArray(size).also { input.readFully(it) }

	val text = String(bytes, charset)

	override fun toString() = text
}
