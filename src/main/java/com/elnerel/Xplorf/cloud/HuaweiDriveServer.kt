/*
 * Exposes a Huawei Drive account as a browsable server entry, listing, creating, renaming,
 * trashing, deleting, downloading and uploading items through the Drive v1 REST API over
 * HttpURLConnection. Requests are authorized by configureConnection, which uses a cached bearer
 * token or gets one by silent sign-in with the Huawei account SDK and stores it URI-encoded as the
 * entry's user info. JSON calls run inside runLimited, and downloads hold a slot until their
 * ResponseStream closes, so one fair semaphore caps concurrent requests at four. Uploads go
 * through UploadStream as a multipart/related body of JSON metadata plus file bytes, and the
 * response becomes the new FileEntry. A synthetic trash folder under the root lists recycled items
 * and changes how deletion behaves beneath it.
 */
package com.elnerel.Xplorf.cloud

import android.content.Context
import android.net.Uri
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hmf.tasks.TaskExecutors
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.support.api.entity.auth.Scope
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService
import com.ralrevel.MimeTypes
import com.selrevan.util.getApplicationMime
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.jsonArrayOf
import com.selrevan.util.jsonObjectOf
import com.selrevan.util.messageOrClassName
import com.selrevan.util.openConnection
import com.selrevan.util.getStringOrNull
import com.selrevan.util.readAsString
import com.selrevan.util.writeAndClose
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import org.json.JSONException
import org.json.JSONObject
import java.io.FilterInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeoutException
import kotlin.random.Random

/**
 * The constructor is private, so instances come only from the factory reference in serverInfo. The
 * server entry is also the root folder, whose id is the literal rootId.
 */
class HuaweiDriveServer private constructor(
	se: CloudFileSystem,
	uri: Uri
) : HttpEntry(se, R.drawable.le_huawei_drive), ServerEntry.ServerParams {
	override val id = rootId

	/**
	 * Holds the decoded bearer token. loadAccessToken fills it from userInfo and clearUserInfo
	 * empties it, so the next request signs in again.
	 */
	private var accessToken: String? = null
	private var readOnly: Boolean = false

	init {
		name = serverInfo.name
		// setUri also reloads accessToken from any stored user info, so a previously saved token
		// is reused without signing in.
		setUri(uri)
	}

	// limits the number of requests running at the same time
	private var requestSemaphore = Semaphore(4, true)

	override val isLoginRequired get() = true

	/**
	 * Every request passes through here, including the stream openers and the upload connection.
	 */
	override fun configureConnection(con: HttpURLConnection) {
		// The lock on the server lets concurrent requests start at most one silent sign-in at a
		// time. The token is saved encoded, and saveUserInfoAndName decodes it back into
		// accessToken before the lock is released.
		val t = synchronized(this) {
			accessToken ?: try {
				val s = getAuthService(app)
				val token = signInSilently(s).accessToken
				saveUserInfoAndName(Uri.encode(token), name)
				token
			} catch (e: Exception) {
				// Any sign-in failure surfaces as InvalidNameException. openStream and
				// openOutputStream turn it into IOException.
				throw BaseFileSystem.InvalidNameException(e.messageOrClassName)
			}
		}
		con.setRequestProperty("Authorization", "Bearer $t")
	}

	/**
	 * isInTrash walks the parent chain, so the trash folder itself and everything under it report
	 * false.
	 */
	override fun isEntryVisible(de: DirEntry): Boolean =
		if (isInTrash(de)) false else isEntryAccessible(de)

	override fun isEntryAccessible(de: DirEntry): Boolean = de !is TrashFolderEntry

	override fun canCopyTo(le: ListEntry): Boolean = le != this && le !is TrashFolderEntry
	override fun canLinkTo(le: ListEntry): Boolean =
		if (le is TrashFolderEntry) false else super.canLinkTo(le)

	/**
	 * A name counts as hidden when a non-recycled child with that name already exists. Each call
	 * costs one listing request.
	 */
	override fun isHiddenName(dir: DirEntry, name: String): Boolean =
		findFileId(dir, name) != null

	/**
	 * An existing folder of that name is reused. Otherwise a new folder is created under the
	 * parent, so a lookup can create a remote folder as a side effect.
	 */
	override fun findChild(parent: DirEntry, name: String): DirEntry {
		val id = findFileId(parent, name)
		if (id != null) return FolderEntry(this, id)

		val parentId = getEntryId(parent)

		// fields=id limits the create response to the new folder's id, which is the only value
		// read.
		val metaQ = appendParam("files", "fields=id")
		val meta = sendJson(
			"POST", metaQ, jsonObjectOf(
				"fileName" to name,
				"mimeType" to "application/vnd.huawei-apps.folder",
				"parentFolder" to jsonArrayOf(parentId)
			)
		)
		val folderId = meta.getString("id")
		return FolderEntry(this, folderId, System.currentTimeMillis())
	}

	/**
	 * Items under the trash folder are deleted permanently with a bare DELETE. Anywhere else the
	 * item is only flagged recycled, which moves it into the trash listing.
	 */
	override fun deleteEntry(le: ListEntry): Boolean {
		val p = "files/" + getEntryId(le)
		if (isInTrash(le)) {
			createAndRunHttpConnection("DELETE", "https://drive.cloud.hicloud.com/drive/v1/$p")
		} else {
			val meta = jsonObjectOf("recycled" to true)
			sendJson("PATCH", p, meta)
		}
		return true
	}

	override val serverInfo: HttpEntry.ServerInfo get() = Companion.serverInfo
	override fun isWritable() = false
	override val isReadOnly get() = readOnly
	override fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean = false

	override fun rename(le: ListEntry, newName: String): Boolean {
		// Renaming the server entry itself only changes the local name and URI and sends no
		// request.
		if (le == this) {
			setNameAndUri(newName)
		} else {
			val id = getEntryId(le)
			val meta = jsonObjectOf("fileName" to newName)
			sendJson("PATCH", "files/$id", meta)
		}
		return true
	}

	/**
	 * When newName is null, le is the file itself and its id becomes the PATCH target. Otherwise
	 * an existing non-recycled child with that name is overwritten, and a new file is POSTed under
	 * le only when none is found.
	 */
	override fun openOutputStream(le: ListEntry, newName: String?, len: Long, lastModified: Long?): OutputStream {
		val parentFolder = getEntryId(le) ?: throw IOException("No file id")
		val fileId = if (newName == null) parentFolder else findFileId(le, newName)
		val builder = Uri.parse("https://drive.cloud.hicloud.com/upload/drive/v1/files")
			.buildUpon()
			.appendQueryParameter("uploadType", "multipart")
		// An existing file's id is appended as a path segment, which turns the request into an
		// update of that file.
		if (fileId != null) builder.appendPath(fileId)
		builder.appendQueryParameter("fields", "id,fileName,editedTime")
		val meta = builder.build()

		val con = meta.openConnection()
		try {
			configureConnection(con)
		} catch (e: BaseFileSystem.InvalidNameException) {
			throw IOException(e.messageOrClassName)
		}
		val m = JSONObject()
		if (fileId == null) {
			check(newName != null)
			con.requestMethod = "POST"
			m.put("fileName", newName)
			m.put("parentFolder", jsonArrayOf(parentFolder))
		} else con.requestMethod = "PATCH"
		if (lastModified != null) {
			// The modification time is sent in the seconds-precision UTC pattern, not the
			// millisecond pattern used when parsing responses.
			val v = formatDate(lastModified, utcDateFormat, true)
			m.put("editedTime", v)
		}

		val extension = fileExtensionLowerCase(newName ?: le.name)
		// The extension lookup wins, and getApplicationMime supplies the type when the extension
		// is unknown.
		val mimeType = MimeTypes.INSTANCE.mimeForExtension(extension) ?: getApplicationMime(extension)

		// The path and parent of the resulting entry depend on the case: a new child of le, or le
		// replaced in place under its own parent.
		return UploadStream(
			con, m.toString(), mimeType,
			len, if (newName != null) le.childPath(newName) else le.path,
			if (newName != null) le as? DirEntry else le.parent
		)
	}

	override fun listFiles(lister: BaseFileSystem.DirListing) {
		// Quota and account name are refreshed once per cache cycle, because fetchQuota resets
		// cached.
		if (cached) fetchQuota()
		try {
			var parentCond: String
			val dir = lister.parentDir
			val showDeleted = !isInTrash(dir)
			// The root lists the synthetic trash folder first, then items whose parent folder is
			// root.
			if (dir == this) {
				lister.resetPath("")
				parentCond = "'$rootId' in parentFolder"
				val trashFolderName = app.getString(R.string.folderTrash)
				lister.addNamedEntry(TrashFolderEntry(this, trashFolderName), trashFolderName)
			} else {
				parentCond = (dir as FolderEntry).parentQuery
			}

			// Outside the trash, recycled items are filtered out. Inside it, parentQuery is
			// recycled=true, so every recycled item appears flat in one list.
			if (showDeleted) parentCond += " AND recycled=false"

			val url = if (parentCond.isNotEmpty())
				appendParam("files", "queryParam=" + Uri.encode(parentCond)) else "files"

			val q = appendParam(url, "fields=nextCursor,files(fileName,editedTime,size,mimeType,id,recycled,smallThumbnailDownloadLink,category)")

			var cursor: String? = null

			// Pages are requested until the server stops returning nextCursor or the listing is
			// cancelled. Each later page repeats the same query with the cursor added.
			do {
				val json = requestJson(if (cursor != null) appendParam(q, "cursor=$cursor") else q)
				cursor = json.getStringOrNull("nextCursor")

				val arr = json.getJSONArray("files")

				val l = arr.length()

				for (i in 0 until l) {
					val obj = arr[i] as JSONObject
					val category = obj.getString("category")
					// Only items whose category is drive#file become entries. Anything else is
					// logged and skipped.
					if (category != "drive#file") {
						App.log("Unsupported file category: $category")
						continue
					}

					val fileName = obj.getString("fileName")
					val id = obj.getString("id")
					var mimeType: String? = obj.optString("mimeType")

					val modifiedAt = getEditedTime(obj)

					val entry: ListEntry = when {
						mimeType == "application/vnd.huawei-apps.folder" -> FolderEntry(this, id, modifiedAt)
						else -> {
							val ext = findEntry(fileExtensionLowerCase(fileName))
							// A type derived from the extension overrides the server's mimeType.
							// An empty server type becomes null, so no type is set.
							mimeType = MimeTypes.INSTANCE.mimeForExtension(ext) ?: mimeType?.ifEmpty { null }
							val len = obj.optLong("size", -1)
							val fileType = MimeTypes.INSTANCE.beforeLastSlash(mimeType)
							when {
								// Supported images keep their thumbnail link, which openStream
								// serves when ofs is 1.
								lister.isImageSupported(mimeType) -> {
									val thumbnailUrl = obj.optString("smallThumbnailDownloadLink").ifEmpty { null }
									FileEntry2(this, id, thumbnailUrl)
								}
								lister.isVideoSupported(fileType, ext) -> ServerEntry.ServerSpecialEntry(this, id)
								lister.isAudioSupported(fileType, ext) -> ServerEntry.ServerLinkEntry(this, id, null)
								else -> ServerEntry.ServerFile(this, id)
							}.also {
								// Size defaults to -1 when the server omits it, and time to 0 when
								// editedTime is missing or unparsable.
								it.setTime(modifiedAt)
								it.setSize(len)
								it.setMimeType(mimeType)
							}
						}
					}
					lister.addNamedEntry(entry, fileName)
				}
			} while (cursor != null && !lister.isCancelled)
		} catch (e: JSONException) {
			throw IOException(e.messageOrClassName)
		}
	}

	/**
	 * Fetches only size and editedTime for the entry's id. Directories get the time through
	 * setLength, and files get both time and size.
	 */
	override fun updateMetadata(le: ListEntry) {
		val meta = appendParam("files/" + getEntryId(le), "fields=size,editedTime").let {
			requestJson(it)
		}
		val time = getEditedTime(meta)
		when (le) {
			is DirEntry -> le.setLength(time)
			is FileEntry -> {
				le.setTime(time)
				le.setSize(meta.optLong("size", -1))
			}
		}
	}

	override fun openInputStream(le: ListEntry, ofs: Int, len: Long) =
		openStream(le, ofs, len, 0)

	private fun openStream(le: ListEntry, ofs: Int, len: Long, tryN: Int): InputStream {
		// An ofs of 1 on an image entry with a thumbnail link selects the thumbnail URL. Any other
		// case downloads the full content.
		val thumbnail = if (ofs == 1 && le is FileEntry2) le.thumbnailUrl else null

		val url = thumbnail ?: run {
			appendParam("https://drive.cloud.hicloud.com/drive/v1/files/" + getEntryId(le), "form=content")
		}
		val con = URL(url).openConnection() as HttpURLConnection
		try {
			configureConnection(con)
		} catch (e: BaseFileSystem.InvalidNameException) {
			throw IOException("Not authorized")
		}
		// A range request must answer 206 and a full download 200. Any other code goes to the
		// error branch.
		val r = if (len <= 0) 200 else {
			con.addHttpRange(len)
			206
		}

		// A semaphore slot is taken before waiting for the response. On success the ResponseStream
		// keeps the slot until it is closed. Any exception here gives the slot back at once.
		val code = try {
			acquireRequest()
			con.responseCode
		} catch (e: Exception) {
			releaseRequest()
			throw e
		}
		return if (code == r)
			ResponseStream(con)
		else {
			val errMessage = readErrorMessage(con, code)
			closeConnection(con)
			releaseRequest()

			when {
				// A 401 clears the stored token and retries once with a fresh sign-in. A 429
				// retries up to 20 times, 250 ms apart, so roughly 5 seconds of sleeping in total.
				// Every retry releases its slot first.
				code == 401 && tryN == 0 -> {
					clearUserInfo()
					openStream(le, ofs, len, tryN + 1)
				}
				code == 429 && tryN < 20 -> {
					App.log("Err 429, sleep and retry")
					Thread.sleep(250)
					openStream(le, ofs, len, tryN + 1)
				}
				else -> throw IOException(errMessage)
			}
		}
	}

	/**
	 * Failures while closing either stream are ignored, so disconnect always runs, even when one
	 * stream was never opened.
	 */
	private fun closeConnection(connection: HttpURLConnection) {
		try {
			connection.inputStream.close()
		} catch (e: Exception) {
		}
		try {
			connection.errorStream.close()
		} catch (e: Exception) {
		}
		connection.disconnect()
	}

	/**
	 * Queries non-recycled children of le with exactly that name and returns the first id. A
	 * case-insensitive name mismatch fails the check. Any error, including a missing parent id,
	 * yields null.
	 */
	private fun findFileId(le: ListEntry, name: String): String? {
		try {
			val parentId = getEntryId(le) ?: return null
			var url = appendParam("files", "fields=files(id,fileName)")

			val fn = "'%s' in parentFolder AND fileName='%s' AND recycled=false".format(Locale.US, parentId, name)
			url = appendParam(url, "queryParam=" + Uri.encode(fn))
			val l = requestJson(url)
			val files = l.getJSONArray("files")

			for (i in 0 until files.length()) {
				val m = files.getJSONObject(i)
				val fileName = m.getString("fileName")
				check(fileName.equals(name, ignoreCase = true)) { "Name mismatch: $fileName!=$name" }
				return m.getString("id")
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	/**
	 * Writes the multipart body in the order metadata prefix, caller's bytes, epilogue. The upload
	 * response is read only in close, where the created entry is built.
	 */
	private inner class UploadStream(
		private val con: HttpURLConnection,
		metadata: String,
		mimeType: String,
		len: Long,
		private val parentPath: String,
		private val parentFolder: DirEntry?
	) : OutputStream(), BaseFileSystem.NewEntryStream {
		private var closed = false
		private lateinit var createdFile: FileEntry
		private var mm: ByteArray?
		private var ee: ByteArray?
		private val output: OutputStream

		/**
		 * Produces 30 to 40 characters drawn from 62 alphanumerics. For example, c=5 gives '5',
		 * c=12 gives 'c' and c=40 gives 'E'.
		 */
		private fun generateBoundary(): String {
			val count = Random.nextInt(11) + 30
			return buildString {
				for (i in 0 until count) {
					val c = Random.nextInt(62)
					val r = when {
						c < 10 -> '0' + c
						c < 36 -> 'a' + (c - 10)
						else -> 'A' + (c - 36)
					}
					append(r)
				}
			}
		}

		/**
		 * The part header is a dash-dash boundary line, an optional Content-Type line, then a
		 * blank line before the part body.
		 */
		private fun StringBuilder.appendPartHeader(boundary: String, mt: String?) {
			append("--").append(boundary).append("\r\n")
			if (mt != null) append("Content-Type").append(": ").append(mt).append("\r\n")
			append("\r\n")
		}

		init {
			con.doOutput = true

			val bo = generateBoundary()
			con.setRequestProperty("Content-Type", "multipart/related; charset=UTF-8; boundary=$bo")

			// The prefix holds the complete JSON metadata part and the header of the file part.
			// The file bytes follow it directly.
			mm = buildString {
				appendPartHeader(bo, "application/json; charset=UTF-8")
				append(metadata).append("\r\n")
				appendPartHeader(bo, mimeType)
			}.toByteArray()

			// The epilogue ends the file part and closes the body with the boundary followed by
			// two dashes.
			ee = buildString {
				append("\r\n")
				append("--").append(bo).append("--").append("\r\n")
			}.toByteArray()

			// A known length is sent as a fixed total of the file bytes plus prefix and epilogue.
			// For example, 1000 bytes with a 300-byte prefix and a 48-byte epilogue gives 1348. A
			// length of -1 switches to chunked mode with 16384-byte chunks.
			val postLen = mm!!.size + ee!!.size
			if (len != -1L) con.setFixedLengthStreamingMode(len + postLen)
			else con.setChunkedStreamingMode(16384)
			output = con.outputStream
		}

		private fun getErrorMessage(con: HttpURLConnection, code: Int): String {
			var s: String? = null
			try {
				val errorStream = con.errorStream
				if (errorStream != null) s = errorStream.readAsString()
				val contentType = con.getHeaderField("Content-Type")
				if (!s.isNullOrEmpty()) s = decodeIfHtml(s, contentType)
			} catch (e: IOException) {
			}
			// The server's error text is preferred, after decodeIfHtml extracts a JSON
			// description. Otherwise the HTTP code is reported.
			return s ?: if (code != 0) "HTTP ERROR: $code" else "HTTP ERROR"
		}

		/**
		 * The prefix is written lazily on the first write or on close. It is then dropped, so it
		 * goes out exactly once.
		 */
		private fun flushMetadata() {
			mm?.let {
				output.write(it)
				mm = null
			}
		}

		/**
		 * toEntry closes the stream first. If close did not produce an entry,
		 * FileNotFoundException is thrown.
		 */
		override fun toEntry(): FileEntry {
			close()
			if (!::createdFile.isInitialized) throw FileNotFoundException()
			return createdFile
		}

		override fun close() {
			// The closed flag makes a second close a no-op. The flag is set before the response is
			// checked, so a failed upload is not re-sent.
			if (closed) return
			closed = true
			flushMetadata()
			flush()
			ee?.let {
				output.write(it)
				ee = null
			}
			output.close()

			val code = con.responseCode
			// Only 200 and 201 are accepted. Any other code throws before createdFile is set.
			if (code != 200 && code != 201)
				throw IOException("Upload error code: " + getErrorMessage(con, code))

			val gd = parseJson(con)
			val t = getEditedTime(gd)
			val fileName = gd.getString("fileName")

			val fid = gd.getString("id")
			val newFile = ServerEntry.ServerFile(this@HuaweiDriveServer, fid)
			// The entry is built from the id and fileName the server returned, under the parent
			// path chosen in openOutputStream.
			fileSystem.initFileEntry(newFile, BaseFileSystem.joinPath(parentPath, fileName), t, parentFolder)
			createdFile = newFile
		}

		override fun write(b: Int) {
			flushMetadata()
			output.write(b)
		}

		override fun write(buffer: ByteArray, offset: Int, count: Int) {
			flushMetadata()
			output.write(buffer, offset, count)
		}
	}

	/**
	 * Owns the semaphore slot acquired in openStream. The closed flag ensures the slot is released
	 * once, even if closing the stream fails.
	 */
	private inner class ResponseStream(con: HttpURLConnection) : FilterInputStream(con.inputStream) {
		private val con = con
		private var closed = false

		override fun close() {
			if (closed) return
			closed = true
			try {
				super.close()
				closeConnection(con)
			} finally {
				releaseRequest()
			}
		}
	}

	/**
	 * Stores the storage capacity as this entry's length and the used space in lastModified. Only
	 * when the URI has no fragment is the account display name adopted as the entry name.
	 */
	private fun fetchQuota() {
		try {
			val d = requestJson("about?fields=storageQuota,user")
			val ss = d.optJSONObject("storageQuota")
			if (ss != null) {
				val cap = ss.optLong("userCapacity")
				setLength(cap)

				val used = ss.optLong("usedSpace")
				lastModified = used
			}

			if (getUri4()?.fragment == null) {
				val uu = d.optJSONObject("user")
				if (uu != null) {
					val name = uu.optString("displayName")
					if (name.isNotEmpty()) rename(this, name)
				}
			}
		} catch (e: JSONException) {
			throw IOException(e.messageOrClassName)
		}
		cached = false
	}

	/**
	 * After the user info is saved, the in-memory token is reloaded from it.
	 */
	override fun saveUserInfoAndName(userInfo: String?, name: String?) {
		super.saveUserInfoAndName(userInfo, name)
		this.userInfo = userInfo
		loadAccessToken()
	}

	override fun setUri(uri: Uri?) {
		super.setUri(uri)
		loadAccessToken()
	}

	private fun loadAccessToken() {
		accessToken = userInfo?.let { Uri.decode(it) }
	}

	/**
	 * Launches the interactive sign-in intent. Failures are only printed.
	 */
	fun signIn(browser: Browser) {
		try {
			val s = getAuthService(app)
			browser.startActivity(s.signInIntent)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Drive errors arrive as JSON. The top-level error description is used, or else the first
	 * errorDetail description. Anything else falls back to the inherited decoding.
	 */
	override fun decodeIfHtml(content: String, contentType: String?): String {
		if (contentType != null && contentType.contains("application/json")) {
			try {
				val err = JSONObject(content).getJSONObject("error")

				var e = err.getStringOrNull("description")
				if (e == null) {
					val arr = err.optJSONArray("errorDetail")
					if (arr != null) {
						val d = arr.getJSONObject(0)
						if (d != null) e = d.getStringOrNull("description")
					}
				}
				if (!e.isNullOrEmpty()) return e
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		return super.decodeIfHtml(content, contentType)
	}

	override fun clearUserInfo() {
		super.clearUserInfo()
		accessToken = null
	}

	/**
	 * An optional JSON body is written before the response is read. The whole exchange holds one
	 * semaphore slot, and the connection is closed even if parsing fails.
	 */
	private fun sendJson(method: String, url: String, obj: JSONObject?): JSONObject = runLimited {
		val con = createAndRunHttpConnection(method, "https://drive.cloud.hicloud.com/drive/v1/$url") {
			if (obj != null) {
				doOutput = true
				setRequestProperty("Content-Type", "application/json; charset=UTF-8")
				outputStream.writeAndClose(obj.toString())
			}
		}
		try {
			parseJson(con)
		} finally {
			closeConnection(con)
		}
	}

	/**
	 * Relative paths such as "files" or "about" are resolved against the Drive v1 base URL.
	 */
	private fun requestJson(url: String): JSONObject {
		return requestJsonWithRetry(null, "https://drive.cloud.hicloud.com/drive/v1/$url")
	}

	/**
	 * A null method leaves the request method choice to createAndRunHttpConnection. The call holds
	 * one semaphore slot and always closes the connection.
	 */
	private fun requestJsonWithRetry(method: String?, url: String): JSONObject = runLimited {
		val con = createAndRunHttpConnection(method, url)
		try {
			parseJson(con)
		} finally {
			closeConnection(con)
		}
	}

	private fun acquireRequest() {
		requestSemaphore.acquire()
	}

	private fun releaseRequest() {
		requestSemaphore.release()
	}

	/**
	 * Wraps a blocking request in a slot of the four-permit semaphore, released even when the
	 * block throws.
	 */
	private fun <T> runLimited(block: () -> T): T {
		acquireRequest()
		try {
			return block()
		} finally {
			releaseRequest()
		}
	}

	/**
	 * An image entry that carries its small-thumbnail download link, or null when the server sent
	 * none.
	 */
	private class FileEntry2(se: HttpEntry, id: String, val thumbnailUrl: String?) : ServerEntry.ServerDirectory(se, id)

	private open class FolderEntry(se: HttpEntry, folderId: String, l: Long = 0) : ServerEntry.ServerParamFolder(se, folderId, l) {
		/**
		 * Lists the children of this folder by id, for example "'abc' in parentFolder" for the id
		 * abc.
		 */
		open val parentQuery: String
			get() = "'%s' in parentFolder".format(Locale.US, id)
	}

	/**
	 * Has an empty id. Its depth reads one less than stored, and its listing query selects every
	 * recycled item.
	 */
	private class TrashFolderEntry(se: HttpEntry, title: String) : FolderEntry(se, "") {
		override var depth: Int get() = super.depth - 1; set(value) { super.depth = value }
		override val parentQuery = "recycled=true"

		init {
			setIconRes(R.drawable.le_folder_trash)
			name = title
		}
	}

	override fun supportsRanges() = true

	companion object {
		private const val rootId = "root"

		val serverInfo: HttpEntry.ServerInfo = object : HttpEntry.ServerInfo(R.drawable.le_huawei_drive, "Huawei Drive", ::HuaweiDriveServer) {
			override fun isAvailable(ctx: Context): Boolean {
				// the availability result is ignored, the server is always reported as unavailable
				HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(ctx)
				return false
			}
		}

		private val isoDateFormat = SimpleDateFormat("y-M-d'T'H:m:s.SSS", Locale.US)
		private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

		/**
		 * True when le or any of its ancestors is the trash folder.
		 */
		private fun isInTrash(le: ListEntry?): Boolean {
			var e: ListEntry? = le
			while (e != null) {
				if (e is TrashFolderEntry) return true
				e = e.parent
			}
			return false
		}

		private fun getEditedTime(obj: JSONObject): Long {
			val s = obj.optString("editedTime").ifEmpty { null }
			// A missing or empty editedTime, or a parse result of -1, becomes 0.
			return s?.let { HttpEntry.parseDate(it, isoDateFormat, true) }.takeIf { it != -1L } ?: 0L
		}

		/**
		 * Requests an access token limited to the Drive scope for the given context.
		 */
		fun getAuthService(ctx: Context): HuaweiIdAuthService {
			val scope = Scope("https://www.huawei.com/auth/drive")

			val authParams = HuaweiIdAuthParamsHelper(
				HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM
			).setAccessToken().setScopeList(listOf(scope)).createParams()

			val authService: HuaweiIdAuthService = HuaweiIdAuthManager.getService(ctx, authParams)
			return authService
		}

		/**
		 * Blocks for at most 10 seconds while waiting for silent sign-in. Listeners run on the
		 * completing thread and notify the waiting caller. The method returns the account if one
		 * arrived, else throws the failure, else throws TimeoutException.
		 */
		fun signInSilently(service: HuaweiIdAuthService): AuthHuaweiId {
			val task = service.silentSignIn()
			val lock = Object()
			synchronized(lock) {
				val executor = TaskExecutors.immediate()
				var error: Exception? = null
				var ret: AuthHuaweiId? = null
				task.addOnFailureListener(executor, OnFailureListener {
					error = it
					synchronized(lock) {
						lock.notify()
					}
				})
				task.addOnSuccessListener(executor, OnSuccessListener<AuthHuaweiId> {
					ret = it
					synchronized(lock) {
						lock.notify()
					}
				})
				lock.wait(10000)
				return ret ?: throw error ?: TimeoutException("Time-out while obtaining ID")
			}
		}
	}
}
