/*
 * Sends one HTTP/1.1 request over a raw socket behind the HttpURLConnection interface. The
 * constructor already resolves the host and connects, with a TLS handshake and hostname check for
 * https, so connect() does nothing. Callers add headers, then call execute, or getResponseCode,
 * which executes with no body. That writes the request once, parses the status line and headers,
 * and keeps the remaining bytes as the stream returned by getInputStream. Closing that stream
 * disconnects the socket.
 */
package com.elnerel.Xplorf.cloud3

import com.ralrevel.LimitedInputStream
import com.selrevan.util.closeSliently
import com.selrevan.util.messageOrClassName
import com.selrevan.util.toLowerCaseRoot
import java.io.EOFException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class SocketHttpConnection(
	url: URL,
	private val method1: String,
	createTrustAllSocketFactory: () -> SSLSocketFactory?,
	timeout: Int
) : HttpURLConnection(url) {
	private val host = url.host
	private val path = url.path
	private val socket: Socket
	private val output: OutputStream
	private val input: InputStream

	init {
		val addr = InetAddress.getByName(host)
		val isHttps = url.protocol == "https"
		val port = if (url.port != -1) url.port else if (isHttps) 443 else 80
		var s = Socket().apply {
			connect(InetSocketAddress(addr, port), timeout)
		}

		if (isHttps) {
			// Layers TLS over the already connected plain socket; the true flag makes closing the
			// SSL socket close the underlying one too.
			val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
				.createSocket(s, host, port, true) as SSLSocket
			ssl.startHandshake()
			// The handshake does not match the certificate to the host name, so the default
			// verifier does that; on mismatch the socket is closed before throwing.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
				ssl.closeSliently()
				throw SSLPeerUnverifiedException("Host name not verified: $host")
			}
			s = ssl
		}
		socket = s

		output = socket.getOutputStream()
		input = socket.getInputStream()
	}

	/**
	 * Reads header lines byte by byte, each ending at CRLF or a bare LF, until an empty line; a CR
	 * not followed by LF is treated as truncated input.
	 */
	private fun readResponse(): Int {
		val sb = StringBuilder()
		var gotFirstLine = false
		var contentLength = -1L
		var chunked = false

		while (true) {
			var c: Int
			sb.clear()
			do {
				c = input.read()
				if (c == -1) throw EOFException()
				if (c == '\r'.toInt() || c == '\n'.toInt()) break
				sb.append(c.toChar())
			} while (true)
			if (c == '\r'.toInt() && input.read() != '\n'.toInt()) throw EOFException()

			val line = sb.toString()
			if (line.isEmpty()) break
			if (!gotFirstLine) {
				if (!line.startsWith("HTTP/"))
					throw IOException("Not http response: $line")
				// The status code is the second space-separated token, e.g. "HTTP/1.1 404 Not
				// Found" gives 404; a line with no space fails.
				val parts = line.split(' ', limit = 3)
				if (parts.size < 2) throw IOException()
				try {
					responseCode = parts[1].toInt()
				} catch (e: NumberFormatException) {
					throw IOException(e.messageOrClassName)
				}
				gotFirstLine = true
			} else {
				// Only the first colon splits, so a value may hold colons; lines without one are
				// skipped. Keys keep their received case, so getHeaderField needs that exact case,
				// while the switch below compares lower-cased names.
				val headerParts = line.split(':', limit = 2)
				if (headerParts.size != 2) continue
				val key = headerParts[0]
				val value = headerParts[1].trim()
				responseHeaders.getOrPut(key) { ArrayList(1) }.add(value)
				when (key.toLowerCaseRoot()) {
					"content-length" -> {
						try {
							contentLength = value.toLong()
						} catch (e: NumberFormatException) {
							e.printStackTrace()
						}
					}
					"transfer-encoding" -> {
						if (value == "chunked")
							chunked = true
					}
				}
			}
		}

		// A Content-Length takes precedence over chunked encoding; with neither, the body runs
		// until the server closes the socket.
		val body = when {
			contentLength != -1L -> LimitedInputStream(input, contentLength)
			chunked -> ChunkedInputStream(input)
			else -> input
		}
		// Closing the body stream tears down the whole connection, not just the wrapped stream.
		cachedInput = object : FilterInputStream(body) {
			override fun close() = disconnect()
		}
		return responseCode
	}

	private var requestSent = false
	private val requestHeaders = HashMap<String, String>()

	/**
	 * Content-Length is always sent, as 0 without a body, and user headers follow Host and
	 * Content-Length; once the head is written, later calls do nothing.
	 */
	private fun writeRequestHead(length: Long) {
		if (requestSent) return
		val sb = StringBuilder().apply {
			// first line
			append("$method1 $path HTTP/1.1").append("\r\n")
			// headers
			append("Host: $host").append("\r\n")
			append("Content-Length: ${length}").append("\r\n")
			requestHeaders.forEach { (k, v) ->
				append("$k: $v").append("\r\n")
			}
			// end headers
			append("\r\n")
		}
		output.write(sb.toString().toByteArray())
		requestSent = true
	}

	fun execute(body: RequestBody?): Int {
		// A nonzero code means the response was already read, so a repeated call neither resends
		// nor reads again.
		if (responseCode != 0) return responseCode
		writeRequestHead((body?.length ?: 0).toLong())
		if (body != null) body.write(output)
		output.flush()
		return readResponse()
	}

	fun throwAlreadySet(method: String): Nothing = throw IllegalStateException("Already set")

	private var responseCode = 0
	override fun connect() {
	}

	override fun disconnect() {
		input.closeSliently()
		output.closeSliently()
		socket.close()
	}

	private val responseHeaders = HashMap<String, MutableList<String>>()

	override fun getHeaderField(name: String): String? = responseHeaders[name]?.get(0)
	override fun getHeaderFields(): Map<String, MutableList<String>> = responseHeaders
	private var cachedInput: InputStream? = null
	override fun getInputStream(): InputStream = cachedInput ?: super.getInputStream()
	override fun getRequestMethod(): String = method1
	override fun getResponseCode(): Int {
		if (responseCode == 0) execute(null)
		return responseCode
	}

	override fun setReadTimeout(timeout: Int) {
		socket.soTimeout = timeout
	}

	override fun setRequestMethod(method: String) = throwAlreadySet(method)
	override fun setRequestProperty(key: String, value: String) = addRequestProperty(key, value)
	override fun usingProxy(): Boolean = false
	/**
	 * Headers can only be added before a response is read; afterwards check throws
	 * IllegalStateException. Setting a name again replaces its earlier value.
	 */
	override fun addRequestProperty(name: String, value: String) {
		check(responseCode == 0)
		requestHeaders[name] = value
	}

	class RequestBody(
		val length: Int,
		val write: (OutputStream) -> Unit
	) {
		companion object RequestBodyFactory {
			fun create(data: String): RequestBody = data.toByteArray().let {
				RequestBody(it.size, BytesWriter(it))
			}
		}
	}

	/**
	 * Decodes a chunked body through the bulk read only; the single-byte read throws. Size lines
	 * are hex with anything after ';' ignored, e.g. "1a;x" gives 26 bytes, and size 0 ends the
	 * data without reading trailers.
	 */
	private class ChunkedInputStream(input: InputStream): InputStream() {
		private val source = if (!input.markSupported()) input.buffered() else input
		private val lineBuffer = StringBuilder()
		// -2: chunk size line expected, -1: end of data, 0: line end after chunk data expected
		private var remaining = -2
		override fun close() = source.close()
		override fun read(): Int = throw IllegalStateException()
		override fun read(buffer: ByteArray, offset: Int, count: Int): Int {
			while (remaining <= 0) {
				if (remaining == -1) return -1
				lineBuffer.clear()
				var lineFinished = false
				var parsingSize = true
				do {
					val c = source.read()
					if (c == -1) throw EOFException()
					if (c == '\r'.toInt()) {
						if (source.read() != '\n'.toInt()) throw EOFException()
						if (remaining == 0) {
							if (lineBuffer.isNotEmpty()) lineFinished = true
							if (lineFinished) throw IOException("Unexpected data in chunked encoding")
							remaining = -2
							break
						}
						val rawSize = lineBuffer.toString()
						remaining = try { rawSize.toInt(16) } catch (e: NumberFormatException) {
							throw IOException("Invalid chunked nuber: $rawSize")
						}
						if (remaining == 0) remaining = -1
						break
					} else {
						if (parsingSize && c == ';'.toInt())
							parsingSize = false
						if (parsingSize)
							lineBuffer.append((c and 0xff).toChar())
					}
				} while (true)
			}
			// Never reads past the current chunk; once remaining reaches 0, the next call first
			// consumes the empty line after the chunk.
			val bytes = count.coerceAtMost(remaining)
			val result = source.read(buffer, offset, bytes)
			if (result == -1) throw EOFException()
			remaining -= result
			return result
		}
	}

}
