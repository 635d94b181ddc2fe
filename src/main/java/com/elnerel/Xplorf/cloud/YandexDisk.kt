/*
 * Exposes a cloud disk as a file system over its REST API. Most operations build a query with
 * resourceRequest, send it through request and parse the JSON reply, and configureConnection adds
 * the OAuth token header to each connection it is given. Downloads and uploads take two steps:
 * first ask the resources endpoint for an href, then open that href directly. listFiles turns the
 * embedded item array into folder and file entries, while invalidateCache reads the display name
 * and space figures from the disk root.
 */
package com.elnerel.Xplorf.cloud

import android.net.Uri
import android.os.Build
import com.ralrevel.MimeTypes
import com.selrevan.util.afterLastSlash
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.selrevan.util.getStringOrNull
import com.selrevan.util.readAsString
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.utils.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

class YandexDisk private constructor(fs: CloudFileSystem, uri: Uri) : OAuthFileSystem(fs, uri, R.drawable.le_yandex) {
	companion object {
		/**
		 * Locale.US keeps digit and zone parsing independent of the device locale; Z matches
		 * numeric offsets such as +0300.
		 */
		private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
		val serverInfo = object : HttpEntry.ServerInfo(R.drawable.le_yandex, "Yandex", ::YandexDisk) {
			override val title = "Яндекс.Диск"
		}

		/**
		 * An empty path targets the disk root info; otherwise the path carries the endpoint and
		 * query, e.g. "/resources?path=%2Fa&".
		 */
		private fun buildUrl(path: String) = "https://cloud-api.yandex.net/v1/disk$path"

		/**
		 * Trades an authorization code for a token JSON with a form-encoded POST; a status other
		 * than 200, or a body that is not valid JSON, surfaces as IOException.
		 */
		@Throws(IOException::class)
		fun exchangeToken(code: String): JSONObject {
			val conn = URL("https://oauth.yandex.com/token").openConnection() as HttpURLConnection

			conn.requestMethod = "POST"
			conn.doOutput = true
			val browserParams = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET"
			// The device model is URL-encoded because it can contain spaces and other reserved
			// characters.
			val uaParams = "device_name=" + Uri.encode(String.format("X-plore (%s)", Build.MODEL))

			val data = "grant_type=authorization_code&code=$code&$browserParams&$uaParams".toByteArray()

			conn.apply {
				setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
				setRequestProperty("Content-Length", data.size.toString())
			}
			conn.outputStream.use { it.write(data) }

			// Reading responseCode sends the request; the body is only read after a 200.
			val responseCode = conn.responseCode
			if (responseCode != 200)
				throw IOException("Invalid response: $responseCode")

			val content = conn.inputStream.use { it.readAsString() }
			try {
				return JSONObject(content)
			} catch (e: JSONException) {
				throw IOException(e.messageOrClassName)
			}
		}
	}

	override val serverInfo get() = Companion.serverInfo
	private val isRoot = true

	init {
		applyUri(uri)
	}

	/**
	 * Uses the "OAuth <token>" header scheme rather than Bearer.
	 */
	override fun configureConnection(con: HttpURLConnection) {
		con.addRequestProperty("Authorization", "OAuth ${obtainAccessToken()}")
	}

	override fun canCopyTo(le: ListEntry): Boolean {
		return le != this
	}

	override fun isWritable() = false
	/**
	 * Performs the move itself: if the first move throws, the target is deleted and the move is
	 * tried once more, and a failure on that retry propagates. The target name falls back to the
	 * entry's name2.
	 */
	override fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean {
		val fromPath = pathOf(le)
		val toPath = BaseFileSystem.joinPath(pathOf(newParent), newName ?: le.name2)

		try {
			move(fromPath, toPath)
		} catch (e: IOException) {
			// delete existing target and retry
			deleteResource(toPath)
			move(fromPath, toPath)
		} catch (e: BaseFileSystem.InvalidNameException) {
			deleteResource(toPath)
			move(fromPath, toPath)
		}
		return true
	}

	/**
	 * Always true, since isRoot is a constant.
	 */
	override val isConnected get() = isRoot

	private fun move(fromPath: String, toPath: String) {
		// Traced through resourceRequest, this becomes
		// "/resources/move?path=<to>&from=<from>&overwrite=true", so the destination is the path
		// parameter and the source is the from parameter.
		resourceRequest(toPath, "POST", "from=${Uri.encode(fromPath)}&overwrite=true", "/move")
	}

	/**
	 * Renaming the root only changes the local name and uri. Other entries are moved within their
	 * parent, e.g. /a/b.txt renamed to c.txt goes to /a/c.txt; a null parent puts the name under
	 * "/".
	 */
	override fun rename(le: ListEntry, newName: String): Boolean {
		if (le == this) {
			setNameAndUri(newName)
		} else {
			val p = pathOf(le)
			val op = getParentPath(p)
			move(p, BaseFileSystem.joinPath(op ?: "", newName).prefixBySlash())
		}
		return true
	}

	/**
	 * An HttpEntry maps to "/", and any other entry maps to its path2 with a leading slash, the
	 * form the path query parameter takes.
	 */
	private fun pathOf(le: ListEntry) =
		if (le is HttpEntry) "/"
		else le.path2.prefixBySlash()

	/**
	 * Requests only the child's name field and returns true when the reply has one. Any error,
	 * not-found included, yields false.
	 */
	override fun isHiddenName(dir: DirEntry, name: String): Boolean {
		try {
			if (resourceRequest(dir.childPath(name), params = "fields=name").has("name"))
				return true
		} catch (e: Exception) {
		}
		return false
	}

	/**
	 * Creates the folder with PUT. If the server refuses, the call still succeeds when
	 * isHiddenName finds the child already present; otherwise it throws IOException.
	 */
	override fun findChild(parent: DirEntry, name: String): DirEntry {
		try {
			resourceRequest(BaseFileSystem.joinPath(pathOf(parent), name), "PUT")
		} catch (e: HttpServer.HttpException) {
			if (!isHiddenName(parent, name)) throw IOException("Can't create dir")
		}
		return ServerFolder(this)
	}

	override fun deleteEntry(le: ListEntry): Boolean {
		deleteResource(le.path2)
		return true
	}

	/**
	 * Runs DELETE directly instead of through request, so no JSON is parsed from the reply.
	 */
	private fun deleteResource(path: String) {
		createAndRunHttpConnection("DELETE", buildUrl("/resources?path=" + Uri.encode(path)))
	}

	/**
	 * When name is given it is joined under le's path. The first request asks only for href, with
	 * overwrite=true.
	 */
	override fun openOutputStream(le: ListEntry, name: String?, size: Long, time: Long?): OutputStream {
		val path = if (name != null) BaseFileSystem.joinPath(pathOf(le), name) else pathOf(le)
		val json = try {
			resourceRequest(path, null, "overwrite=true&fields=href", getDecryptor()("l18uCSETo9vXaOaqaGMnrg"))
		} catch (e: BaseFileSystem.InvalidNameException) {
			throw IOException("Unauthorized")
		}
		val conn = (URL(json.getString("href")).openConnection() as HttpURLConnection).apply {
			requestMethod = "PUT"
			connectTimeout = 30_000
			// The content type is guessed from the last path segment, falling back to
			// octet-stream.
			addRequestProperty("Content-Type", MimeTypes.INSTANCE.mimeForFileName(afterLastSlash(path)) ?: "application/octet-stream")
			// Chunked mode streams the body in 16 KiB chunks, so the total length need not be
			// known up front.
			setChunkedStreamingMode(16384)
		}
		val os = UploadConnection(conn, conn)
		os.openOutputStream()
		return os
	}

	inner class UploadConnection(conn: HttpURLConnection, urlConnection: HttpURLConnection) : UploadStream(urlConnection) {
		/**
		 * cached is set only after the base check passes; if super throws, it stays unchanged.
		 */
		override fun checkResponseCode(code: Int) {
			super.checkResponseCode(code)
			cached = true
		}
	}

	override fun openInputStream(le: ListEntry, offset: Int, length: Long): InputStream {
		// For an image entry with ServerParams read at offset 1, the id is fetched as a preview
		// URL. An IOException there falls through to the full file.
		if (offset == 1 && le is ImageEntry && le is ServerParams) {
			val preview = le.id
			if (preview.isNotEmpty()) {
				try {
					val c = createAndRunHttpConnection(null, preview)
					return c.inputStream
				} catch (e: BaseFileSystem.InvalidNameException) {
					throw IOException(e.message)
				} catch (e: IOException) {
					e.printStackTrace()
				}
			}
		}
		return openStream(le.path2, length)
	}

	/**
	 * JSON error bodies carry a readable description; it is returned when non-empty, otherwise the
	 * base decoding applies.
	 */
	override fun decodeIfHtml(content: String, contentType: String?): String {
		if (contentType == "application/json") {
			try {
				val json = JSONObject(content)
				val desc = json.optString("description")
				if (desc?.isNotEmpty() == true) return desc
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}
		return super.decodeIfHtml(content, contentType)
	}

	/**
	 * Asks /download for href and method, then opens that URL. An offset above 0 adds a range
	 * header so reading resumes, e.g. from byte 1000.
	 */
	private fun openStream(path: String, offset: Long): InputStream {
		val json = resourceRequest(path, null, "fields=href,method", "/download")
		val c = try {
			createAndRunHttpConnection(json.getStringOrNull("method"), json.getString("href")) {
				if (offset > 0) addHttpRange(offset)
			}
		} catch (e: BaseFileSystem.InvalidNameException) {
			throw IOException(e.messageOrClassName)
		}

		val code = c.responseCode
		// Any 2xx passes, e.g. 206/100 = 2 for a partial response, while 416 fails.
		if (code / 100 != 2)
			throw IOException("Can't open URI: " + readErrorMessage(c, code))

		return c.inputStream
	}

	private fun request(path: String, method: String? = null): JSONObject {
		val c = createAndRunHttpConnection(method, buildUrl(path))
		return HttpEntry.parseJson(c)
	}

	private fun resourceRequest(path: String, method: String? = null, params: String = "", methodSuffix_: String = ""): JSONObject {
		// params always follows an "&", so an empty params leaves a trailing "&", e.g. path /a
		// gives "?path=%2Fa&".
		val path2 = "?path=" + Uri.encode(path) + "&$params"
		return request("/resources$methodSuffix_$path2", method)
	}

	override fun listFiles(lister: BaseFileSystem.DirListing) {
		super.listFiles(lister)
		val path = pathOf(lister.parentDir)
		try {
			// The large limit lets one response hold the whole folder, and fields trims each item
			// to the five properties read below.
			val json = resourceRequest(
				path, null,
				"preview_size=M&limit=1000000&fields=_embedded.items.name,_embedded.items.type,_embedded.items.size,_embedded.items.modified,_embedded.items.preview"
			)
			val list = json.getJSONObject("_embedded").getJSONArray("items")
			val cnt = list.length()
			for (i in 0 until cnt) {
				val ei = list[i] as JSONObject
				val name = ei.getString("name")
				val modif = ei.optString("modified").takeIf { it.isNotEmpty() }
				// A missing or empty modified value becomes 0.
				val modification = modif?.let { HttpEntry.parseDate(it, dateFormat, false) } ?: 0L
				// Items whose type is neither dir nor file are skipped without being added.
				val le: ListEntry = when (ei.getString("type")) {
					"dir" -> ServerFolder(this, modification)
					"file" -> {
						val ext = fileExtensionLowerCase(name)
						val mime = MimeTypes.INSTANCE.mimeForExtension(findEntry(ext))
						// An empty string means no thumbnail: either the lister can't show this
						// mime, or it is PNG.
						val thumb = if (!lister.isImageSupported(mime)) "" else {
							if (mime == "image/png") "" else ei.optString("preview")
						}
						// Size is -1 when the item has none.
						createListedFileEntry(lister, name, modification, ei.optLong("size", -1), thumb)
					}
					else -> continue
				}
				lister.addNamedEntry(le, name)
			}
		} catch (e: JSONException) {
			// JSON shape errors are rethrown as IOException, so callers see a single failure type.
			throw IOException(e.messageOrClassName)
		}
	}

	/**
	 * Reads disk info from the root. When the uri has no fragment, the user's display name renames
	 * the root locally. total_space is stored as the length and used_space in lastModified.
	 */
	override fun invalidateCache() {
		val json = request("")
		if (uri4?.fragment == null) {
			val un = json.optJSONObject("user")?.optString("display_name")
			if (un?.isNotEmpty() == true) rename(this, un)
		}
		setLength(json.optLong("total_space"))
		lastModified = json.optLong("used_space")
		json.optLong("max_file_size")
	}

}
