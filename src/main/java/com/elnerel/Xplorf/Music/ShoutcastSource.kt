/*
 * Relays one Shoutcast/Icecast stream through a local HTTP server and strips the in-band ICY
 * metadata, so clients receive only audio bytes. Each request opens a new upstream connection that
 * asks for metadata. The response body counts audio bytes until the next metadata block. At zero
 * it parses the block, passes any stream title to the callback, and restarts the count at the
 * announced interval.
 */
package com.elnerel.Xplorf.Music

import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.utils.HttpServer
import com.selrevan.util.readFully
import com.selrevan.util.toLowerCaseRoot
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import kotlin.math.min

class ShoutcastSource(
    dataUrl: String,
    private val userAgent: String,
    private val onTitleReceived: (String) -> Unit,
) : HttpServer("Shoutcast", 0, blockingThreads = 1) {

    companion object {
        /**
         * Group one is everything before the first hyphen, and group two is the following run of
         * characters that are not '*'.
         */
        val titlePattern = Pattern.compile("([^-]+)-([^*]+)")
    }

    private val sourceUrl = dataUrl

    override fun handleRequest(
        method: String,
        urlEncodedPath: String,
        range: Long?,
        requestHeaders: Headers,
        stream: InputStream?
    ): HttpResponse {
        val url = URL(this.sourceUrl)

        val c = url.openConnection() as HttpURLConnection
        c.setRequestProperty("Icy-MetaData", "1")
        c.setRequestProperty("User-Agent", userAgent)
        // Zero means no read timeout, so a stalled live stream blocks instead of failing.
        c.readTimeout = 0
        return MetaStream(c)
    }

    private inner class MetaStream(private val c: HttpURLConnection) : HttpResponse() {
        override val contentType: String? = c.getHeaderField("Content-Type")
        /**
         * This is 0 when the header is absent, which turns off all metadata handling and passes
         * the body through unchanged.
         */
        private val metaInt = c.getHeaderFieldInt("icy-metaint", 0)
        private var bytesUntilMeta = metaInt

        override fun close() {
            super.close()
            c.disconnect()
        }

        override fun openStream(): InputStream {
            return object : FilterInputStream(c.inputStream) {
                override fun read(): Int = throw IllegalStateException()

                override fun read(buf: ByteArray, ofs: Int, len: Int): Int {
                    var toRead = len
                    if (metaInt != 0) {
                        if (bytesUntilMeta == 0) {
                            parseMetadata(`in`)
                            bytesUntilMeta = metaInt
                        }
                        // A read never crosses into a metadata block: with 100 bytes left and len
                        // 4096, at most 100 bytes are read.
                        toRead = min(toRead, bytesUntilMeta)
                    }
                    val n = `in`.read(buf, ofs, toRead)
                    if (n > 0 && metaInt != 0)
                        // End of stream (-1) leaves the counter unchanged.
                        bytesUntilMeta -= n
                    return n
                }
            }
        }

        private var metaBuffer = ByteArray(0)

        // ICY metadata block: one length byte (in units of 16 bytes), then zero-padded "key=value;" pairs
        private fun parseMetadata(stream: InputStream) {
            val metaHeader = stream.read() and 0xff
            // A header byte of 2 gives 32 bytes. A header of 0 yields an empty string that matches
            // no pair.
            val metaDataLength = metaHeader * 16
            var b = metaBuffer
            // The buffer is reused and only grows, so bytes past metaDataLength are stale.
            if (b.size < metaDataLength) {
                b = ByteArray(metaDataLength)
                metaBuffer = b
            }
            stream.readFully(b, 0, metaDataLength)
            var len = metaDataLength
            while (len > 0 && b[len - 1] == 0.toByte())
                len--
            val s = String(b, 0, len)
            for (p in s.split(';')) {
                val idx = p.indexOf('=')
                if (idx == -1) continue
                val n = p.substring(0, idx).trim()
                // Surrounding spaces and single quotes are stripped, so StreamTitle='A - B'
                // delivers A - B.
                val v = p.substring(idx + 1).trim(' ', '\'')
                val nL = n.toLowerCaseRoot()
                when (nL) {
                    "streamtitle" -> onTitleReceived(v)
                    else -> App.log("Icecast unknown meta: $n")
                }
            }
        }
    }
}
