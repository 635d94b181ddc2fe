/*
 * Sends one HTTP request through HttpURLConnection and returns the status code with the whole body
 * as text. An attempt that times out or returns 500, 503 or 504 is repeated once after a
 * one-second pause. If that final attempt still returns one of those codes, send throws
 * UnknownServiceException.
 */
package com.elnerel.Xplorf.http

import com.selrevan.util.writeAndClose
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownServiceException

class HttpRequest(
	url: String,
	private val method: String,
	private val body: ByteArray?,
	private val contentType: String?
) {
	private val url = URL(url)
	private val headers = HashMap<String, String>()

	private fun executeOnce(): HttpResponse {
		val conn = (url.openConnection() as HttpURLConnection).apply {
			// Set before the stored headers, so an entry in headers can replace it.
			setRequestProperty("Connection", "close")
			headers.forEach { (k, v) ->
				setRequestProperty(k, v)
			}
			connectTimeout = 30_000
			readTimeout = 30_000
			instanceFollowRedirects = true
			useCaches = false
			doInput = true
			requestMethod = method
		}

		if (body != null) {
			conn.doOutput = true
			if (!contentType.isNullOrEmpty())
				conn.setRequestProperty("Content-Type", contentType)
			conn.setRequestProperty("Content-Length", body.size.toString())
			conn.outputStream.writeAndClose(body)
		}

		val stream: InputStream = try {
			conn.inputStream
		} catch (e: SocketTimeoutException) {
			throw e
		} catch (e: IOException) {
			// Error statuses make inputStream throw, so the body is read from errorStream instead.
			conn.errorStream ?: throw e
		}
		val respBody = stream.use { stream.reader().readText() }

		return HttpResponse(conn.responseCode, respBody)
	}

	private fun executeWithRetry(): HttpResponse {
		val resp = try {
			executeOnce()
		} catch (e: SocketTimeoutException) {
			sleepOneSecond()
			// A second timeout propagates to the caller.
			return executeOnce()
		}
		if (isRetryStatusCode(resp.code)) {
			sleepOneSecond()
			return executeOnce()
		}
		return resp
	}

	fun send(): HttpResponse {
		val resp = executeWithRetry()
		if (isRetryStatusCode(resp.code)) throw UnknownServiceException("Retry failed again with 500/503/504")
		return resp
	}

	class HttpResponse(val code: Int, val body: String)

	companion object HttpRetry {
		private fun isRetryStatusCode(code: Int) = code == 500 || code == 504 || code == 503

		private fun sleepOneSecond() {
			try {
				Thread.sleep(1000)
			} catch (e: InterruptedException) { }
		}
	}
}
