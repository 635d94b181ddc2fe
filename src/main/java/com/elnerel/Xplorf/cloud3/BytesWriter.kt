/*
 * Function object that writes its whole byte array to whatever OutputStream it is given.
 */
package com.elnerel.Xplorf.cloud3

import java.io.OutputStream

internal class BytesWriter(private val bytes: ByteArray): ((OutputStream) -> Unit) {
	fun writeTo(os: OutputStream) = os.write(bytes)
	override fun invoke(os: OutputStream) = writeTo(os)
}
