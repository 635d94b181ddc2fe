/*
 * Models a network server shown as a list entry and turns its listings into typed child entries.
 * The server's URI holds its location and credentials, and setUri stores it and rebuilds userInfo,
 * so every credential change passes through it; name is set separately from host and path.
 * Subclasses implement listFiles and openOutputStream. During a listing, createListedFileEntry
 * picks an entry class for each file from its MIME type, and addArchiveEntries can then replace
 * ZIP and RAR files in place with browsable archive roots. Nested classes tie each child to this
 * server through the server property and carry an id plus optional parameters.
 */
package com.elnerel.Xplorf.FileSystem.net

import android.net.Uri
import android.text.Html
import com.ralrevel.MimeTypes
import com.ralrevel.ProgressOutputStream
import com.ralrevel.SimpleByteArrayOutputStream
import com.selrevan.util.fileExtension
import com.selrevan.util.pathNotNull
import com.selrevan.util.readAsString
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.FileSystem.RarFileSystem
import com.elnerel.Xplorf.FileSystem.ZipFileSystem
import com.elnerel.Xplorf.entry.ArchiveListEntry
import com.elnerel.Xplorf.entry.AudioEntry
import com.elnerel.Xplorf.entry.VideoEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.ListItems.ListItemHolder
import com.elnerel.Xplorf.entry.PlaceholderMediaEntry
import com.elnerel.Xplorf.pane.ListItemFactory
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException

@Suppress("LeakingThis")
abstract class ServerEntry(fs: BaseFileSystem) : MessageEntry(fs), ServerFileSystem.ServerProvider {
	/**
	 * Child entries carry an id and optional string parameters that identify them on the server.
	 */
	interface ServerParams : ServerFileSystem.ServerProvider {
		val id: String
		val params: Map<String, String>? get() = null

		fun hasParam(name: String) = params?.containsKey(name) == true
		fun getParam(name: String) = params?.get(name)

		/**
		 * Returns 0 when the parameter is missing or not an integer, so "12x" and absence both
		 * give 0.
		 */
		fun getIntParam(name: String) = try {
			params?.get(name)?.toInt()
		} catch (_: Exception) {
			null
		} ?: 0
	}

	@set:JvmName("setConnectedFlag")
	var connected = false
	override var viewType = VIEW_TYPE
		protected set
	var uri: Uri? = null
		@JvmName("assignUri") protected set
	var userInfo: String? = null
		protected set
	override var lastModified: Long = 0
		protected set
	/**
	 * Captured as a bound reference at construction, so it is taken from the file system's app
	 * encryptor once per entry.
	 */
	protected val decryptor = fs.app.encryptor::decrypt
	var cached = true
	var hasCredentials = false
		protected set
	open val displayName2 = "SMS code"

	open val isLoginRequired: Boolean get() = supportsLogin()
	open val isAnonymousAllowed get() = false

	/**
	 * Drops one trailing slash, so "host/dir/" is stored as "host/dir".
	 */
	final override var name: String
		get() = super.name
		set(v) {
			var s = v
			if (s.endsWith("/")) s = s.substring(0, s.length - 1)
			super.name = s
		}

	/**
	 * A URI fragment serves as a label and takes precedence over the stored name.
	 */
	override val displayName: String
		get() = uri?.fragment ?: super.displayName

	open fun supportsLogin() = true
	open fun supportsRanges() = false

	/**
	 * A subtitle is derived only when neither the given text nor the secondary text is set.
	 * Without a URI it shows a generic found-server string. When the URI has a fragment label it
	 * shows authority plus path, minus any trailing slash.
	 */
	override fun setSubtitle(vh: PaneItemHolder, text: CharSequence?) {
		if (text == null && text2 == null) {
			val uri = uri
			if (uri == null) {
				setSubtitle(vh, vh.app.getText(R.string.found_server))
				return
			}
			if (uri.fragment != null) {
				val s = ServerFileSystem.formatAuthority(uri) + uri.path
				val t = if (s.endsWith("/")) s.substring(0, s.length - 1) else s
				setSubtitle(vh, t)
				return
			}
		}
		super.setSubtitle(vh, text)
	}

	/**
	 * Rebuilds userInfo from the URI's encoded user info. For "dom;bob:p%40ss", getUserName gives
	 * "dom" and splitUserInfo gives "bob" and "p@ss", so userInfo becomes "dom;bob:" followed by
	 * the encoded password. With no user info it stays null rather than empty.
	 */
	protected fun updateUserInfo() {
		val sb = StringBuilder()
		getUserName()?.let {
			sb.append(it).append(";")
		}
		splitUserInfo()?.let {
			sb.append(it[0])
			if (it.size > 1) sb.append(":").append(BaseFileSystem.encodePassword(it[1]))
		}
		userInfo = sb.toString().takeIf { it.isNotEmpty() }
	}

	fun setPathFromUri(uri: Uri) = setHostPath(ServerFileSystem.formatAuthority(uri), uri.pathNotNull)

	/**
	 * Slashes at both ends of the path are trimmed before joining, so "/data/" under "host:21" is
	 * joined as "data".
	 */
	fun setHostPath(hostPort: String, path: String) {
		name = BaseFileSystem.joinPath(hostPort, path.trim('/'))
	}

	open fun applyUri(uri: Uri?) = setUri(uri)

	/**
	 * Keeps userInfo in step with the URI; assigning uri without this call would leave stale
	 * credentials.
	 */
	open fun setUri(newUri: Uri?) {
		uri = newUri
		updateUserInfo()
	}

	/**
	 * Encodes the user and optional password and keeps any existing "name;" prefix. It then
	 * rebuilds the URI from authority, path and fragment and routes it through setUri, so userInfo
	 * is refreshed. Without a current URI nothing changes.
	 */
	open fun setCredentials(user: String, password: String?) {
		var encodedUser = Uri.encode(user)
		if (password != null) {
			val encodedPassword = Uri.encode(password)
			encodedUser += ":$encodedPassword"
		}
		getUserName()?.let {
			val encodedName = Uri.encode(it)
			encodedUser = "$encodedName;$encodedUser"
		}
		uri?.let { uri ->
			val s = "://$encodedUser@${ServerFileSystem.formatAuthority(uri)}${uri.path}"
			val uriString = if (uri.fragment != null) "$s#${uri.fragment}" else s
			try {
				setUri(Uri.parse(uriString))
			} catch (e: MalformedURLException) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * When both sides have URIs the full strings are compared, so credentials and fragment labels
	 * also decide equality.
	 */
	override fun isSamePath(le: ListEntry): Boolean {
		if (le is ServerEntry) {
			val u = uri
			if (u != null && le.uri != null)
				return u.toString() == le.uri?.toString()
		}
		return super.isSamePath(le)
	}

	open fun entryForUri(u: Uri, hasFileExt: Boolean): ListEntry {
		val name = u.getQueryParameter("") ?: ""
		val params = parseQuery(u)
		return if (hasFileExt){
			if (params != null) ParamServerEntry(this, name, params) else PlainServerEntry(this, name)
		} else
			ServerFile(this, name, params)
	}

	protected fun parseQuery(u: Uri): Map<String, String>? =
		u.query?.split(*charArrayOf())
			?.mapNotNull { p -> p.split(*charArrayOf(), limit = 2).takeUnless { it[0].isEmpty() } }
			?.takeIf { it.isNotEmpty() }
			?.associate { it[0] to it.getOrElse(1) { "" } }

	@Throws(IOException::class)
	open fun getServerInfo(le: ListEntry) : DirEntry? = null

	protected open fun decodeIfHtml(s: String, contentType: String?): String =
		htmlToText(s, contentType)

	/**
	 * Reads the error body and, when a Content-Type header is present, passes it through
	 * decodeIfHtml; any failure while reading is swallowed. An empty result falls back to text
	 * such as "code: 404", or "HTTP ERROR" when the code is 0.
	 */
	protected open fun readErrorMessage(con: HttpURLConnection, code: Int): String {
		var s: String? = null
		try {
			val es = con.errorStream
			if (es != null) s = es.readAsString()
			val str = s
			if (str != null) {
				val ct = con.getHeaderField("Content-Type")
				if (ct != null) s = decodeIfHtml(str, ct)
			}
		} catch (_: Exception) {
		}
		if (s.isNullOrEmpty())
			s = if (code != 0) "code: $code" else "HTTP ERROR"
		return s ?: ""
	}

	/**
	 * Joins the parent chain with slashes: under a parent whose value is "Root", a server
	 * displayed as "MyServer" gives "Root/MyServer".
	 */
	override val minHeight: String get() = parent?.let { p ->
		"${p.minHeight}/$displayName"
	} ?: displayName

	open val pathString: String? get() = name

	/**
	 * The extension is normalized and mapped to a MIME type and its group. The lister's support
	 * checks are then tried in order (PDF, video, image, audio, else a plain file), and the first
	 * match wins. Size, MIME type and time are set on whichever entry results.
	 */
	fun createListedFileEntry(lister: BaseFileSystem.DirListing, name: String, time: Long, size: Long, id: String? = null, params: Map<String, String>? = null): FileEntry {
		val ext = app.normalizeExtension(fileExtension(name))
		val mime = MimeTypes.INSTANCE.mimeForExtension(ext)
		val group = MimeTypes.INSTANCE.beforeLastSlash(mime)
		val entryId = id ?: ""
		val e: FileEntry = when {
			lister.isPdfSupported(mime) -> ServerPlaceholder(this, entryId, params)
			lister.isVideoSupported(group, ext) -> ServerSpecialEntry(this, entryId, params)
			lister.isImageSupported(mime) -> ServerDirectory(this, entryId, params)
			lister.isAudioSupported(group, ext) -> ServerLinkEntry(this, entryId, params)
			else -> ServerFile(this, entryId, params)
		}
		e.setSize(size)
		e.setMimeType(mime)
		e.setTime(time)
		return e
	}

	/**
	 * Returns at once unless the lister has a filter and login is required. Otherwise it replaces
	 * each server-backed file whose MIME type is "application/zip" or "application/rar" with an
	 * archive root at the same index, copying name and MIME type over, so list order is kept.
	 */
	fun addArchiveEntries(lister: BaseFileSystem.DirListing) {
		if (!lister.hasFilter || !isLoginRequired) return

		lister.entries.forEachIndexed { idx, e ->
			if (e is FileEntry && e is ServerFileSystem.ServerProvider) {
				val p = e as? ServerParams
				val newEntry: ArchiveListEntry? = when (e.mimeType) {
					"application/zip" -> ServerArchiveFile(
						ZipFileSystem(e, supportsRanges()).createRootEntry(e.size),
						this, p?.params, p?.id ?: ""
					)

					"application/rar" -> ServerRarArchive(
						RarFileSystem(e), e.size, this, p?.params, p?.id ?: ""
					)

					else -> null
				}
				newEntry?.let {
					it.setMimeType(e.mimeType)
					it.name = e.name
					lister.entries[idx] = it
				}
			}
		}
	}

	open class ServerChildEntry(override val server: ServerEntry, time: Long = 0) : DirEntry(server.fileSystem, time), ServerFileSystem.ServerProvider

	open class ServerFolder(server: ServerEntry, time: Long = 0) : ServerChildEntry(server, time), CloudFileSystem.ChildNames {
		override val childNames: MutableSet<String> = HashSet()
	}

	open class ServerParamFolder(server: ServerEntry, override val id: String, time: Long = 0, final override val params: Map<String, String>? = null) : ServerFolder(server, time), ServerParams

	open class ServerFile(override val server: ServerEntry, override val id: String, override val params: Map<String, String>? = null) : FileEntry(server.fileSystem), ServerParams

	open class ServerPlaceholder(override val server: ServerEntry, override val id: String, override val params: Map<String, String>? = null) : PlaceholderMediaEntry(server.fileSystem), ServerParams

	open class ServerDirectory(override val server: ServerEntry, override val id: String, override val params: Map<String, String>? = null) : ImageEntry(server.fileSystem), ServerParams

	open class ServerSpecialEntry(override val server: ServerEntry, override val id: String, override val params: Map<String, String>? = null) : VideoEntry(server.fileSystem), ServerParams

	open class ServerLinkEntry(override val server: ServerEntry, override val id: String, override val params: Map<String, String>?) : AudioEntry(server.fileSystem), ServerParams

	class ParamServerEntry(server: ServerEntry, override val id: String, override val params: Map<String, String>) : ServerChildEntry(server), ServerParams

	class PlainServerEntry(server: ServerEntry, override val id: String) : ServerChildEntry(server), ServerParams

	private inner class ServerArchiveFile(re: ZipFileSystem.ZipRootEntry, override val server: ServerEntry, override val params: Map<String, String>?, override val id: String)
		: ZipFileSystem.ZipRootEntry(re), ServerFileSystem.ServerProvider, ServerParams

	private inner class ServerRarArchive(sfs: RarFileSystem, len: Long, override val server: ServerEntry, override val params: Map<String, String>?, override val id: String)
		: RarFileSystem.RootEntry(sfs, len), ServerFileSystem.ServerProvider, ServerParams

	/**
	 * Fills the given lister; createListedFileEntry and addArchiveEntries then work on that same
	 * lister.
	 */
	@Throws(IOException::class, BaseFileSystem.FileSystemException::class)
	abstract fun listFiles(lister: BaseFileSystem.DirListing)

	@Throws(IOException::class)
	open fun openInputStream(le: ListEntry, mode: Int, start: Long): InputStream = throw IOException("openInputStream not implemented")
	abstract fun openOutputStream(le: ListEntry, fileName: String?, totalSize: Long, lastModified: Long?): OutputStream

	/**
	 * openOutputStream needs totalSize before writing, so the count is taken from the buffer only
	 * when close runs. Nothing reaches the server before close, and the whole upload stays in
	 * memory until then.
	 */
	@Throws(IOException::class)
	protected fun createUploadStream(le: ListEntry, fileName: String?, lastModified: Long?): OutputStream {
		// data is buffered in memory and sent to the server on close
		return object : ProgressOutputStream(SimpleByteArrayOutputStream()) {
			override fun close() {
				val w = out as SimpleByteArrayOutputStream
				openOutputStream(le, fileName, w.byteCount(), lastModified).use { os ->
					w.openInputStream().use { it.copyTo(os) }
				}
			}
		}
	}

	/**
	 * The cast throws ClassCastException unless the file system is a
	 * ServerFileSystemWithSavedServers.
	 */
	protected fun withSavedServers(cb: () -> Unit) {
		(fileSystem as ServerFileSystemWithSavedServers<*>).replaceServer(this, cb)
	}

	fun getUri4() = uri
	/**
	 * fileName returns the whole name when it has no slash, while baseName returns an empty
	 * string: for "host", fileName is "host" and baseName is "".
	 */
	val fileName get() = name.substringAfterLast('/')
	open val isConnected get() = connected
	val baseName: String get() = name.substringAfterLast('/', "")

	final override val server: ServerEntry get() = this

	/**
	 * Only the part before the first ';' counts as the user name, decoded; without a ';' there is
	 * none.
	 */
	fun getUserName() = encodedUserInfo?.let { u ->
		val i = u.indexOf(';')
		if (i != -1) Uri.decode(u.substring(0, i)) else null
	}

	/**
	 * Splits on ':' before removing any "name;" prefix from the first part, then decodes each
	 * piece, so "dom;bob:pw" yields ["bob", "pw"]. Any further ':' produces extra elements.
	 */
	open fun splitUserInfo(): Array<String>? = encodedUserInfo?.split(':')?.toTypedArray()?.let { creds ->
		if (creds.isNotEmpty()) {
			val i = creds[0].indexOf(';')
			if (i != -1) creds[0] = creds[0].substring(i + 1)
			for (j in creds.indices) creds[j] = Uri.decode(creds[j])
			creds
		} else null
	}

	private val encodedUserInfo get() = uri?.encodedUserInfo

	open fun rejectChange(msg: String?) {
		throw IllegalStateException()
	}

	companion object {
		/**
		 * Registered once when the companion is initialized and shared by all server entries.
		 */
		private val VIEW_TYPE = Pane.registerViewType(ListItemFactory(R.layout.le_cloud_server, ::ListItemHolder))

		/**
		 * Only content types containing "text/html" are converted to plain text; other strings
		 * pass through unchanged.
		 */
		@Suppress("DEPRECATION")
		fun htmlToText(str: String, contentType: String?): String {
			if (contentType != null && contentType.contains("text/html")) {
				return Html.fromHtml(str).toString()
			} else {
				return str
			}
		}

		/**
		 * "a/b" becomes "/a/b"; a string already starting with '/' is returned as is.
		 */
		fun String.prefixBySlash() = if (!startsWith('/')) "/$this" else this

		/** Collapses runs of slashes, so "a//b/" becomes "a/b/". */
		fun normalizePath(path: String) = path.replace(Regex("/{2,}"), "/")

		/**
		 * The end is inclusive and optional: offset 100 with end 199 sends "bytes=100-199", and
		 * the default of -1 sends "bytes=100-", meaning everything from the offset on.
		 */
		fun HttpURLConnection.addHttpRange(offset: Long, end: Long = -1) {
			setRequestProperty("Accept-Ranges", "bytes")
			val s = "bytes=$offset-"
			val t = if (end != -1L) "$s$end" else s
			setRequestProperty("Range", t)
		}
	}
}
