/*
 * Hands out a new 8192-byte array on every call; no buffer is pooled or reused.
 */
package com.elnerel.Xplorf.ImgViewer

internal object BufferFactory : () -> ByteArray {
    override fun invoke() = ByteArray(8 * 1024)
}
