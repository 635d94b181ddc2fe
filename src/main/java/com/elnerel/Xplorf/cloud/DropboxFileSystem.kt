/*
 * Exposes a Dropbox account as a cloud file system in which listing, reading, uploading, moving,
 * renaming, deleting and folder creation are all POST requests. Metadata calls go through postApi,
 * which sends a JSON body to the API host and parses a JSON reply. File content goes through
 * getContentConnection2, which puts the JSON arguments in the Dropbox-API-Arg header and sends the
 * bytes on the content host. getPath turns entries into Dropbox paths, and UploadStream splits
 * writes into upload-session requests that are committed on close.
 */
package com.elnerel.Xplorf.cloud

import android.content.Context
import android.net.Uri
import android.os.Build
import com.selrevan.util.afterLastSlash
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.selrevan.util.jsonObjectOf
import com.selrevan.util.readAsString
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.utils.HttpServer
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the factory lambda in the companion's
 * serverInfo.
 */
class DropboxFileSystem private constructor(fs: CloudFileSystem, uri: Uri) : OAuthFileSystem(fs, uri, R.drawable.le_dropbox) {
	/**
	 * This is never reassigned, so isConnected reports true.
	 */
	private val selfRoot = true

	init {
		applyUri(uri)
	}

	/**
	 * Pages through the folder: the first request sends list_folder with the path, and later ones
	 * send list_folder/continue with the returned cursor until has_more is false.
	 */
	override fun listFiles(lister: BaseFileSystem.DirListing) {
		// No request is made without user info.
		if (userInfo == null) throw BaseFileSystem.InvalidNameException()
		super.listFiles(lister)

		var cursor: String? = null
		try {
			while (true) {
				val json = if (cursor == null) {
					var req = getPath(lister.parentDir)
					// The root is sent as an empty path, not "/".
					if (req == "/") req = ""
					postApi("/files/list_folder", jsonObjectOf("path" to req))
				} else postApi("/files/list_folder/continue", jsonObjectOf("cursor" to cursor))

				val entriesJson = json.getJSONArray("entries")
				for (i in 0 until entriesJson.length()) {
					val ji = entriesJson[i] as JSONObject
					val name = ji.getString("name")
					// Entries with any tag other than folder or file are skipped by the continue.
					val e: ListEntry = when (ji.getString(".tag")) {
						"folder" -> ServerFolder(this)
						"file" -> createListedFileEntry(lister, name, 0, ji.optLong("size")).apply {
							// A missing or empty client_modified leaves the file's date unset.
							ji.optString("client_modified").takeIf { it.isNotEmpty() }
								?.let { HttpEntry.setDateFromText(this, it, isoDateFormat, true) }
						}
						else -> continue
					}
					lister.addNamedEntry(e, name)
				}

				// optBoolean defaults to false, so a reply without has_more ends the loop.
				if (!json.optBoolean("has_more")) break
				cursor = json.getString("cursor")
			}
		} catch (e: JSONException) {
			throw IOException(e.messageOrClassName)
		}
	}

	override fun canCopyTo(le: ListEntry): Boolean = le != this
	/**
	 * For mode 1 on an image, a thumbnail is tried first. An IOException there is printed and the
	 * full download is used instead, while an InvalidNameException fails the call.
	 */
	override fun openInputStream(le: ListEntry, mode: Int, offset: Long): InputStream {
		fun openDownload() = getContentConnection2("download", jsonObjectOf("path" to getPath(le)))
		// mode 1 requests a thumbnail
		if (mode == 1 && le is ImageEntry) try {
			val req = jsonObjectOf("path" to getPath(le), "size" to jsonObjectOf(".tag" to "w640h480"))
			// PNG images ask for a PNG thumbnail, and other images get the default format.
			if (le.mimeType == "image/png") req.put("format", jsonObjectOf(".tag" to "PNG"))
			return getContentConnection2("get_thumbnail", req).getInputStream()
		} catch (e: BaseFileSystem.InvalidNameException) {
			throw IOException(e.message)
		} catch (e: IOException) {
			e.printStackTrace()
		}
		val con = try {
			openDownload()
		} catch (e: BaseFileSystem.InvalidNameException) {
			throw IOException(e.messageOrClassName)
		}

		var responseCode = HttpURLConnection.HTTP_OK
		// With an offset, for example 1000, a Range header is added and 206 is required, so a
		// plain 200 reply to a ranged request fails.
		if (offset > 0) {
			con.addHttpRange(offset)
			responseCode = HttpURLConnection.HTTP_PARTIAL
		}
		val rc = con.responseCode
		if (rc != responseCode) throw IOException("Can't open URI: ${readErrorMessage(con, rc)}")
		return con.inputStream
	}

  /**
   * Returns true or throws, because postApi failures surface as exceptions.
   */
  override fun deleteEntry(le: ListEntry): Boolean {
	  deleteFile(getPath(le))
	  return true
  }

  /**
   * Performs the move here. If the first attempt fails, the destination is deleted and the move is
   * tried once more, and a second failure propagates.
   */
  override fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean {
	  val src = getPath(le)
	  val dst = childPath(newParent, newName ?: le.name2)
	  try {
		  moveFile(src, dst)
	  } catch (e: IOException) {
		  deleteFile(dst)
		  moveFile(src, dst)
	  } catch (e: BaseFileSystem.InvalidNameException) {
		  deleteFile(dst)
		  moveFile(src, dst)
	  }
	  return true
  }

  override val serverInfo: ServerInfo get() = Companion.serverInfo

  override val isConnected: Boolean get() = selfRoot

  /**
   * Stores the used bytes in lastModified and the allocated bytes as the length.
   */
  override fun invalidateCache() {
	  var json = postApi("/users/get_space_usage", null)
	  lastModified = json.optLong("used")
	  json.optJSONObject("allocation")?.let { setLength(it.optLong("allocated")) }

	  val uri = uri4
	  // Only when the URI has no fragment is the root renamed to the account's display name, with
	  // the email as fallback. If a name object exists with an empty display_name, the email is
	  // not tried.
	  if (uri?.fragment == null) {
		  json = postApi("/users/get_current_account", null)
		  (json.optJSONObject("name")?.optString("display_name") ?: json.optString("email")).takeIf { it.isNotEmpty() }
			  ?.let { rename(this, it) }

	  }
  }

  /**
   * Renaming the root changes only its local name and URI. Other entries are moved within their
   * parent, and a null parent path counts as empty.
   */
  override fun rename(le: ListEntry, newName: String): Boolean {
	  if (le == this) {
		  setNameAndUri(newName)
		  return true
	  }
	  val path = getPath(le)
	  val parent = getParentPath(path) ?: ""
	  moveFile(path, BaseFileSystem.joinPath(parent, newName).prefixBySlash())
	  return true
  }

  /**
   * For JSON error replies the server's error_summary is preferred. Malformed JSON is printed and
   * the superclass decoding is used.
   */
  override fun decodeIfHtml(content: String, contentType: String?): String {
	  if (contentType == "application/json") try {
		  JSONObject(content).optString("error_summary").takeIf { it.isNotEmpty() }?.let { return it }
	  } catch (e: JSONException) {
		  e.printStackTrace()
	  }
	  return super.decodeIfHtml(content, contentType)
  }

  override fun openOutputStream(le: ListEntry, name: String?, size: Long, lastModified: Long?): OutputStream {
	  val path = getPath(le)
	  val fullPath = if (name != null) BaseFileSystem.joinPath(path, name) else path
	  // A non-null name means le is the target directory, and that directory gets the new name
	  // recorded after upload.
	  val parent = if (name != null) le as? DirEntry else le.parent
	  return UploadStream(fullPath, parent)
  }

  override fun findChild(parent: DirEntry, name: String): DirEntry {
	  try {
		  postApi("/files/create_folder", jsonObjectOf("path" to childPath(parent, name)))
		  return ServerFolder(this)
	  } catch (e: HttpServer.HttpException) {
		  // A 409 conflict counts as "already exists" only if the parent tracks child names and
		  // either lists this name or its contents are still unknown. Any other failure becomes an
		  // IOException.
		  if (e.code != HttpURLConnection.HTTP_CONFLICT ||
			  !((parent is CloudFileSystem.ChildNames) && (name in parent.childNames || !parent.isContentsKnown))
		  ) throw IOException("Can't create dir")
	  }
	  return ServerFolder(this)
  }

  override fun isHiddenName(dir: DirEntry, name: String): Boolean {
	  try {
		  // True when the metadata lookup for the child returns an object with a name. Any
		  // exception, not-found included, yields false.
		  if (postApi("/files/get_metadata", jsonObjectOf("path" to dir.childPath(name))).has("name")) return true
	  } catch (e: Exception) {
	  }
	  return false
  }

	private fun childPath(parent: DirEntry, name: String) = BaseFileSystem.joinPath(getPath(parent), name)

	private fun deleteFile(path: String) { postApi("/files/delete", jsonObjectOf("path" to path)) }
	private fun moveFile(from: String, to: String) { postApi("/files/move", jsonObjectOf("from_path" to from, "to_path" to to)) }
  private fun getContentConnection2(slug: String, data: JSONObject?) =
	  openConnection("POST", buildUrl("content.dropboxapi.com", true, "/files/$slug")).apply {
		  setRequestProperty("Content-Type", "")
		  data?.toString()?.let { setRequestProperty("Dropbox-API-Arg", escapeUnicode(it)) }
	  }

	private fun postApi(path: String, data: JSONObject?) = createAndRunHttpConnection("POST", buildUrl("api.dropboxapi.com", true, path)) {
		// Null data sends the literal body "null", as the two account queries in invalidateCache
		// do.
		val dataStr = data?.toString() ?: "null"
		setRequestProperty("Content-Type", "application/json; charset=UTF-8")
		outputStream.write(dataStr.toByteArray())
	}.let { HttpEntry.parseJson(it) }

	/**
	 * An HttpEntry is treated as the root.
	 */
	private fun getPath(le: ListEntry): String = if (le is HttpEntry) "/" else le.path.prefixBySlash()

	/**
	 * offset counts all bytes sent so far, sessionId stays null until the first chunk's reply, and
	 * remaining is the space left in the current request.
	 */
	private inner class UploadStream(private val fullPath: String, private val parent: DirEntry?) : OutputStream() {
		lateinit var con: HttpURLConnection
		private var offset = 0L
		private var sessionId: String? = null
		private var uploadStream: OutputStream? = null
		private var remaining = 0

		init {
			startSession()
		}

		private fun sessionArgs() = jsonObjectOf("cursor" to jsonObjectOf("session_id" to sessionId, "offset" to offset))

		// The first call opens upload_session/start, and later calls open append_v2 at the current
		// offset. Chunked streaming keeps the body from being buffered whole in memory.
		fun startSession() {
			con = try {
				if (sessionId == null) getContentConnection2("upload_session/start", null)
				else getContentConnection2("upload_session/append_v2", sessionArgs())
			} catch (e: BaseFileSystem.InvalidNameException) {
				throw IOException(e.messageOrClassName)
			}
			con.setRequestProperty("Content-Type", "application/octet-stream")
			con.setChunkedStreamingMode(16384)
			uploadStream = con.outputStream
			// each upload request carries at most 128 MB
			remaining = 128 * 1024 * 1024
		}

		// The reply is checked before any new request opens, and only the start reply's session_id
		// is stored.
		fun flushChunk() {
			uploadStream?.close()
			uploadStream = null
			val responseCode = con.responseCode
			if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("Upload error code: ${readErrorMessage(con, responseCode)}")
			if (sessionId == null) {
				val o = HttpEntry.parseJson(con)
				sessionId = try {
					o.getString("session_id")
				} catch (e: JSONException) {
					throw IOException("Upload failed")
				}
			}
		}

		override fun close() {
			// A second close, or a close after the stream was detached, does nothing.
			if (uploadStream == null) return
			flushChunk()
			val con = try {
				getContentConnection2("upload_session/finish", sessionArgs().also {
					// The commit overwrites any existing file at fullPath.
					it.put("commit", jsonObjectOf("path" to fullPath, "mode" to "overwrite", "mute" to true))
				}).also {
					it.setRequestProperty("Content-Type", "application/octet-stream")
				}
			} catch (e: BaseFileSystem.InvalidNameException) {
				throw IOException(e.message)
			}

			if (con.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Upload failed")
			val result = HttpEntry.parseJson(con)
			// The server's final size must equal every byte written. An empty upload commits with
			// offset 0.
			if (result.optLong("size") != offset) throw IOException("Upload size mismatch")
			(parent as CloudFileSystem.ChildNames?)?.childNames?.add(afterLastSlash(fullPath))
			cached = true
		}

		// Single-byte writes always throw, so callers must write arrays.
		override fun write(oneByte: Int) = fail(oneByte)
		override fun write(buf: ByteArray, off: Int, len: Int) {
			var o = off
			var l = len
			while (l > 0) {
				val written = writeChunk(buf, o, l)
				o += written
				l -= written
			}
		}

		// With remaining 100 and len 300, this writes 100 and returns 100. The next call flushes,
		// opens an append at the new offset and has 128 MB again.
		private fun writeChunk(buf: ByteArray, off: Int, len: Int): Int {
			if (remaining == 0) {
				flushChunk()
				startSession()
			}

			val l = minOf(len, remaining)
			uploadStream!!.write(buf, off, l)
			remaining -= l
			offset += l
			return l
		}

		fun fail(oneByte: Int): Nothing = throw IOException()
	}

	companion object {
		val serverInfo: ServerInfo = object : ServerInfo(R.drawable.le_dropbox, "Dropbox", { fs, uri -> DropboxFileSystem(fs, uri) }) {
			// Available only on API level 23 and above.
			override fun isAvailable(ctx: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
		}

		private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

		// with root set, the path is prefixed by the API version "/2"
		private fun buildUrl(host: String, root: Boolean, path: String) = StringBuilder().apply {
			append("https://")
			append(host)
			if (root) append('/', 2)
			// For example, buildUrl(host, true, "files/x") adds the missing slash before the path.
			if (!path.startsWith("/")) append('/')
			append(path)
		}.toString()

		/**
		 * Each UTF-16 unit of 0x80 or above becomes a four-digit lowercase escape, so a surrogate
		 * pair yields two escapes that JSON decoding joins back.
		 */
		private fun escapeUnicode(s: String): String {
			val sb = StringBuilder(s.length * 2)
			for (c in s)
				if (c.code < 0x80) sb.append(c)
				else sb.append(String.format("\\u%04x", c.code))
			return sb.toString()
		}

		@Throws(IOException::class)
		fun requestToken(cmd: String): JSONObject {
			val req = buildUrl("api.dropboxapi.com", false, "/oauth2/token")
			val con = URL(req).openConnection() as HttpURLConnection
			con.requestMethod = "POST"
			con.doOutput = true
			val reqStr = "grant_type=authorization_code&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&redirect_uri=" +
				Uri.encode("https://www.app.example") + "&" +
				cmd

			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
			con.outputStream.use { it.write(reqStr.toByteArray()) }

			val responseCode = con.responseCode
			if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("Invalid response: $responseCode")
			val resp = con.inputStream.use { it.readAsString() }
			return try {
				JSONObject(resp)
			} catch (e: JSONException) {
				throw IOException(e.messageOrClassName)
			}
		}
	}
}
