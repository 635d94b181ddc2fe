package com.elnerel.Xplorf.utils

import com.elnerel.Xplorf.App
import com.selrevan.util.messageOrClassName
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Small HTTP/1.1 server: an accepting thread hands each connection to a pool of blockingThreads
 * threads. The subclass answers requests in handleRequest; a "Range: bytes=start-[end]" request
 * passes start as offset, and the response's stream must begin there.
 * With localOnly set the server listens on 127.0.0.1 only.
 */
abstract class HttpServer @JvmOverloads constructor(
	val name: String,
	port: Int,
	blockingThreads: Int = 2,
	localOnly: Boolean = false,
) : Closeable {

	/** Header map; request headers have lower-case keys. Arguments are name and value pairs. */
	class Headers(vararg pairs: String) : HashMap<String, String>() {
		init {
			for (i in 0 until pairs.size - 1 step 2)
				put(pairs[i], pairs[i + 1])
		}
	}

	/** Answers the request with the status code, status text and details as the body. */
	open class HttpException(val code: Int, val status: String, val details: String?) : IOException(details ?: status) {
		open val headers: Headers? get() = null
	}

	/** Answers 304: the client's cached copy is current. */
	class NotModified : HttpException(304, "Not Modified", null)

	/**
	 * Body of a response. Length -1 is unknown; a payload that is no stream is read whole
	 * to send its length.
	 */
	abstract class HttpResponse : Closeable {
		open val headers: Headers? get() = null
		open val contentType: String? get() = null
		open val name: String? get() = null
		open val length: Long get() = -1
		open val isSeekable: Boolean get() = false
		open val payloadIsStream: Boolean get() = true

		@Throws(IOException::class)
		abstract fun openStream(): InputStream

		override fun close() {
		}
	}

	private val serverSocket = if (localOnly) ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")) else ServerSocket(port)

	val port: Int get() = serverSocket.localPort

	open val url: String get() = "http://127.0.0.1:$port/"

	private val pool: ExecutorService = Executors.newFixedThreadPool(blockingThreads) { r ->
		Thread(r, name).also { it.isDaemon = true }
	}

	init {
		Thread({
			try {
				while (true) {
					val s = serverSocket.accept()
					pool.execute(createSocketHandler(s))
				}
			} catch (e: IOException) {
				if (!serverSocket.isClosed)
					App.log(ServerCrashMessage(e).invoke())
			}
		}, name).apply {
			isDaemon = true
			start()
		}
	}

	/**
	 * Gives the response for the request; offset is the start of a requested byte range.
	 * FileNotFoundException answers 404, HttpException its code, other IOException 500.
	 */
	@Throws(IOException::class)
	protected abstract fun handleRequest(method: String, urlEncodedPath: String, offset: Long?, requestHeaders: Headers, reqBody: InputStream?): HttpResponse

	protected open fun createSocketHandler(socket: Socket): SocketHandler = SocketHandler(socket)

	override fun close() {
		serverSocket.close()
		pool.shutdownNow()
	}

	/** Serves the requests of one connection while the client keeps it open. */
	open inner class SocketHandler(val socket: Socket) : Runnable {

		override fun run() {
			App.log(HttpRequestMessage.INSTANCE.invoke())
			try {
				socket.use { s ->
					val input = BufferedInputStream(s.getInputStream())
					val out = BufferedOutputStream(s.getOutputStream(), 0x10000)
					while (serveOne(input, out)) {
					}
				}
			} catch (e: SocketException) {
			} catch (e: IOException) {
				App.log(ExceptionMessage(e).invoke())
			}
		}

		// Reads one request and answers it; false when the connection is to be closed
		private fun serveOne(input: InputStream, out: OutputStream): Boolean {
			val requestLine = readLine(input) ?: return false
			val parts = requestLine.split(' ')
			if (parts.size < 2) {
				sendError(out, HttpException(400, "Bad Request", "Syntax error"), false)
				return false
			}
			val method = parts[0]
			val path = parts[1]
			val headers = Headers()
			while (true) {
				val line = readLine(input) ?: return false
				if (line.isEmpty()) break
				val i = line.indexOf(':')
				if (i > 0)
					headers[line.substring(0, i).trim().lowercase(Locale.US)] = line.substring(i + 1).trim()
			}
			var keepAlive = parts.getOrNull(2) == "HTTP/1.1" && headers["connection"]?.equals("close", true) != true

			val contentLength = headers["content-length"]?.toLongOrNull()
			val body: InputStream? = when {
				contentLength != null -> LimitedStream(input, contentLength)
				headers["transfer-encoding"] != null || method == "POST" || method == "PUT" -> {
					keepAlive = false
					input
				}
				else -> null
			}

			var offset: Long? = null
			var end = -1L
			headers["range"]?.let { range ->
				App.log(RangeMessage(range).invoke())
				if (range.startsWith("bytes=")) {
					val r = range.substring(6).split('-')
					offset = r[0].trim().toLongOrNull()
					if (offset != null && r.size > 1) end = r[1].trim().toLongOrNull() ?: -1
				}
			}

			val resp = try {
				handleRequest(method, path, offset, headers, body)
			} catch (e: HttpException) {
				sendError(out, e, keepAlive)
				return keepAlive && drain(body)
			} catch (e: FileNotFoundException) {
				sendError(out, HttpException(404, "Not Found", e.message), keepAlive)
				return keepAlive && drain(body)
			} catch (e: IOException) {
				sendError(out, HttpException(500, "Internal Server Error", e.messageOrClassName), keepAlive)
				return keepAlive && drain(body)
			}
			resp.use {
				if (!drain(body)) keepAlive = false
				var stream: InputStream? = null
				try {
					var payload: ByteArray? = null
					var len = resp.length
					if (method != "HEAD") {
						stream = resp.openStream()
						if (len < 0 && !resp.payloadIsStream) {
							payload = stream.readBytes()
							len = payload.size.toLong()
						}
					}
					val h = StringBuilder()
					val start = offset
					val partial = start != null && resp.isSeekable
					if (partial && len >= 0 && start!! >= len) {
						sendError(out, HttpException(416, "Range Not Satisfiable", "Start offset $start is beyond size $len"), keepAlive)
						return keepAlive
					}
					var sendLen = len
					if (partial) {
						val last = if (end >= 0 && (len < 0 || end < len)) end else len - 1
						sendLen = if (last >= 0) last - start!! + 1 else -1
						h.append("HTTP/1.1 206 Partial Content\r\n")
						h.append("Content-Range: bytes $start-").append(if (last >= 0) last.toString() else "").append('/')
							.append(if (len >= 0) len.toString() else "*").append("\r\n")
					} else
						h.append("HTTP/1.1 200 OK\r\n")
					h.append("Accept-Ranges: ").append(if (resp.isSeekable) "bytes" else "none").append("\r\n")
					resp.contentType?.let { h.append("Content-Type: ").append(it).append("\r\n") }
					resp.headers?.forEach { (k, v) -> h.append(k).append(": ").append(v).append("\r\n") }
					if (sendLen >= 0) h.append("Content-Length: ").append(sendLen).append("\r\n")
					else keepAlive = false
					if (!keepAlive) h.append("Connection: close\r\n")
					h.append("\r\n")
					App.log(ResponseMessage(resp.name ?: path, sendLen).invoke())
					out.write(h.toString().toByteArray(Charsets.ISO_8859_1))
					if (payload != null) out.write(payload, 0, sendLen.toInt())
					else if (stream != null) copy(stream, out, sendLen)
					out.flush()
				} finally {
					stream?.close()
				}
			}
			return keepAlive
		}

		private fun sendError(out: OutputStream, e: HttpException, keepAlive: Boolean) {
			val body = PlainTextBody((e.details ?: "").toByteArray())
			val bytes = body.openStream().readBytes()
			val h = StringBuilder("HTTP/1.1 ${e.code} ${e.status}\r\n")
			e.headers?.forEach { (k, v) -> h.append(k).append(": ").append(v).append("\r\n") }
			if (e.code != 304) {
				h.append("Content-Type: ").append(body.contentType).append("\r\n")
				h.append("Content-Length: ").append(bytes.size).append("\r\n")
			}
			if (!keepAlive) h.append("Connection: close\r\n")
			h.append("\r\n")
			out.write(h.toString().toByteArray(Charsets.ISO_8859_1))
			if (e.code != 304) out.write(bytes)
			out.flush()
		}
	}

	// Body of a request with Content-Length
	private class LimitedStream(s: InputStream, private var left: Long) : FilterInputStream(s) {
		override fun read(): Int {
			if (left <= 0) return -1
			val c = `in`.read()
			if (c >= 0) left--
			return c
		}

		override fun read(b: ByteArray, off: Int, len: Int): Int {
			if (left <= 0) return -1
			val n = `in`.read(b, off, minOf(len.toLong(), left).toInt())
			if (n > 0) left -= n
			return n
		}

		override fun close() {
		}
	}

	companion object {
		// Line of the request head without CR LF; null at end of stream
		private fun readLine(s: InputStream): String? {
			val b = ByteArrayOutputStream(80)
			while (true) {
				val c = s.read()
				if (c == -1) return if (b.size() > 0) b.toString("ISO-8859-1") else null
				if (c == '\n'.code) break
				if (c != '\r'.code) b.write(c)
			}
			return b.toString("ISO-8859-1")
		}

		// Skips what the handler left unread of a sized request body; false if the body has no size
		private fun drain(body: InputStream?): Boolean {
			if (body == null) return true
			if (body !is LimitedStream) return false
			val buf = ByteArray(8192)
			while (body.read(buf, 0, buf.size) >= 0) {
			}
			return true
		}

		private fun copy(s: InputStream, out: OutputStream, len: Long) {
			val buf = ByteArray(0x10000)
			var left = if (len < 0) Long.MAX_VALUE else len
			while (left > 0) {
				val n = s.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
				if (n < 0) break
				out.write(buf, 0, n)
				left -= n
			}
		}
	}
}
