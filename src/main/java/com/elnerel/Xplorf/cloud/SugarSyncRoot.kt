/*
 * Connects a file-system pane to the SugarSync XML REST API, turning listing, reading, uploading,
 * moving, renaming and deleting into HTTP requests with XML bodies and XML replies. Each request
 * path first calls ensureLoggedIn, which on first use runs authenticate to store the session
 * header and user URL, then invalidateCache to load the special folder URLs and quota. Entry ids
 * are kept with the API base removed by stripBase and turned back into absolute URLs by entryUrl.
 * Only openConnectionTo re-authorizes and retries; postXml and putXml go through sendXml once. The
 * root lists the user's top-level folders, and other folders list sub-collections before files.
 */
package com.elnerel.Xplorf.cloud

import android.net.Uri
import com.ralrevel.MimeTypes
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.PaneManager
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.FileSystemException
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.InvalidNameException
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.utils.XmlDocument
import com.elnerel.Xplorf.utils.XmlDocument.XmlElement
import org.xmlpull.v1.XmlPullParserException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Login state lives in authHeader and userUrl, and the special folder URLs live in the three
 * fields after them; all are null until authenticate or invalidateCache fill them.
 */
class SugarSyncRoot private constructor(fileSystem: CloudFileSystem, path: Uri) : CredentialsFileSystem(fileSystem, R.drawable.le_sugarsync) {
	/**
	 * Null means not logged in; authenticate clears it before sending its request, so a failed
	 * request leaves it null and the next call logs in again.
	 */
	private var authHeader: String? = null
	private var userUrl: String? = null
	/**
	 * invalidateCache fills these with absolute URLs; parseFolderEntry compares root folder refs
	 * against them to pick icons, and deleteEntry re-parents files into deletedUrl.
	 */
	private var deletedUrl: String? = null
	private var magicBriefcaseUrl: String? = null
	private var mobilePhotosUrl: String? = null

	init {
		applyUri(path)
	}

	override val isAnonymousAllowed get() = true
	override fun isEntryVisible(de: DirEntry) = isEntryAccessible(de)
	override fun isEntryAccessible(de: DirEntry) = de != this
	/**
	 * Copy targets must be server folders other than this root and must lack the root param that
	 * parseFolderEntry puts on top-level folders.
	 */
	override fun canCopyTo(le: ListEntry) = le is ServerEntry.ServerParams && le != this && !le.hasParam("root")

	/**
	 * Creates a folder named name by POSTing to the parent, then builds the entry from the
	 * Location header of the reply.
	 */
	override fun findChild(parent: DirEntry, name: String): DirEntry {
		val dn = escapeXml(name)
		val entries = String.format(Locale.US, "<folder><displayName>%s</displayName></folder>", dn)
		val body = prependXmlHeader(entries)
		val con = postXml(entryUrl(parent), body)
		val loc = con.getHeaderField("Location")
		return ServerEntry.ServerParamFolder(this, stripBase(loc))
	}

	override fun deleteEntry(le: ListEntry): Boolean {
		val url = entryUrl(le)
		// When isEnabled2 is false the entry is first moved into the deleted folder; only if that
		// PUT throws does it fall through to a hard DELETE.
		if (!le.isEnabled2) {
			val body = prependXmlHeader(String.format(Locale.US, "< file><parent>%s</parent>< /file>", deletedUrl))
			try {
				putXml(url, body)
				return true
			} catch (e: IOException) {
				e.printStackTrace()
			}
		}
		openConnectionTo(url, "DELETE")
		return true
	}

	override val serverInfo get() = Companion.serverInfo
	override fun openOutputStream(le: ListEntry, name: String?, size: Long, lastModified: Long?): OutputStream {
		// A name means a new file created under folder le; no name means a new version of file le.
		// In both cases the POST reply's Location names the resource, and the bytes are PUT to its
		// /data sub-URL.
		val urlContext: Pair<String, String> =
				if (name != null) {
					if (le !is ServerEntry.ServerParams)
						throw IOException("Can't create file under $le")

					val url = entryUrl(le)
					val mime = MimeTypes.INSTANCE.mimeForFileName(name)
					// Names with an unknown extension fall back to application/octet-stream.
					val body = String.format(Locale.US, "< file><displayName>%s</displayName><mediaType>%s</mediaType>< /file>", escapeXml(name), mime ?: "application/octet-stream")
					Pair(url, prependXmlHeader(body))
				} else
					Pair(entryUrl(le) + "/version", prependXmlHeader("< file>< /file>"))

		val loc1 = postXml(urlContext.first, urlContext.second).getHeaderField("Location")
		val loc2 = "$loc1/data"

		val c = URL(loc2).openConnection() as HttpURLConnection
		c.requestMethod = "PUT"
		addAuthHeaders(c)
		// Chunked mode with 16 KiB chunks lets the upload start without a length, so size is not
		// sent.
		c.setChunkedStreamingMode(16 * 1024)
		return object : UploadStream(c) {
			// Below 300 the base check is skipped; the name is added to the parent's child names,
			// and cached is set so the next listFiles reloads user info.
			override fun checkResponseCode(i: Int) {
				if (i >= 300) super.checkResponseCode(i)
				val parent = le.parent as CloudFileSystem.ChildNames
				parent.childNames.add(le.name2)
				cached = true
			}
		}.also { it.openOutputStream() }
	}

	/**
	 * The move is a PUT with the new parent URL, then an optional rename as a second request, so a
	 * failed rename leaves the entry moved under its old name. isSelectable picks the folder or
	 * the file body.
	 */
	override fun canMoveTo(le: ListEntry, newParent: DirEntry, name: String?): Boolean {
		val url = entryUrl(le)
		val parentUrl = entryUrl(newParent)

		val body = String.format(Locale.US,
			if (le.isSelectable) "<folder><parent>%s</parent></folder>" else "< file><parent>%s</parent>< /file>",
			parentUrl)
		putXml(url, prependXmlHeader(body))
		if (name != null) rename(le, name)
		return true
	}

	override fun rename(le: ListEntry, newName: String): Boolean {
		// Renaming this root only changes the local name and Uri; no request is sent.
		if (le == this) {
			setNameAndUri(newName)
			return true
		}
		val dn = escapeXml(newName)
		val fmt = if (le.isSelectable) "<folder><displayName>%s</displayName></folder>" else "< file><displayName>%s</displayName>< /file>"
		val body = prependXmlHeader(String.format(Locale.US, fmt, dn))
		putXml(entryUrl(le), body)
		return true
	}

	/**
	 * Reads special folder URLs plus quota: limit into length, usage into lastModified, 0 when
	 * missing. With no user element the old URLs stay, yet cached is still cleared.
	 */
	override fun invalidateCache() {
		val user = fetchXml("https://api.sugarsync.com/user").find("user")
		if (null != user) {
			deletedUrl = user.findByPath("deleted")?.getText()
			magicBriefcaseUrl = user.findByPath("magicBriefcase")?.getText()
			mobilePhotosUrl = user.findByPath("mobilePhotos")?.getText()

			setLength(user.findByPath("quota/limit")?.getText()?.toLong() ?: 0L)
			lastModified = user.findByPath("quota/usage")?.getText()?.toLong() ?: 0L
		}
		cached = false
	}

	private fun ensureLoggedIn() {
		// Locking on the instance keeps concurrent callers from logging in twice; later callers
		// find the header already set.
		synchronized(this) {
			if (authHeader == null)
				login()
		}
	}

	override fun listFiles(lister: DirListing) {
		lateinit var doc: XmlDocument
		val userName = userName2
		// A missing or empty user name or password fails before any network request.
		if (userName.isNullOrEmpty())
			throw InvalidNameException()
		val pwd = secret
		if (pwd.isNullOrEmpty())
			throw InvalidNameException()

		lister.resetPath("")
		if (cached) {
			invalidateCache()
		}
		if (lister.parentDir == this) {
			listRootFolders(lister)
		} else {
			doc = fetchXml(entryUrl(lister.parentDir) + "/contents")
			addFolders(lister, doc)
			for (e in doc.findAll("collectionContents/file")) {
				val dn = e.findByPath("displayName")
				val ref = e.findByPath("ref")
				if (null == dn || null == ref)
					continue
				val name = dn.getText() ?: ""
				var url = ""
				val sz = e.findByPath("size")

				// Negative sizes clamp to 0; a non-numeric size text throws NumberFormatException
				// out of the listing.
				val size = if (null != sz) max(0L, sz.getText()?.toLong() ?: 0L) else 0L

				val d = e.findByPath("lastModified")
				var date = 0L
				if (null != d) {
					val text = d.getText()
					if (text != null) {
						try {
							// The pattern has no zone, so text is read in the default zone and
							// toServerTime adds that zone's offset, e.g. +7,200,000 ms at UTC+2. A
							// parse failure leaves date at 0.
							date = dateFormat.parse(text)?.let { toServerTime(it) } ?: 0L
						} catch (ex: Exception) {
							ex.printStackTrace()
						}
					}
				}
				url = ref.getText() ?: url
				val loe = createListedFileEntry(lister, name, date, size, stripBase(url))

				val presentOnServer = e.findByPath("presentOnServer")
				// Files not yet present on the server are skipped when a filter is active and
				// otherwise shown as busy.
				if (null != presentOnServer && "false" == presentOnServer.getText()) {
					if (lister.hasFilter)
						continue
					loe.busy = true
				}
				lister.addNamedEntry(loe, name)
			}
		}
	}

	override fun openInputStream(le: ListEntry, mode: Int, offset: Long): InputStream {
		val url = entryUrl(le) + "/data"
		ensureLoggedIn()

		val c = URL(url).openConnection() as HttpURLConnection
		// For JPEG files in modes 1 and 2 a scaled image is requested, with width capped at the
		// thumbnail width for mode 1 or the layout hint for mode 2 and height capped at 10000.
		if ((mode == 1 || mode == 2) && "image/jpeg" == le.mimeType) {
			val sz = if (mode == 1) PaneManager.getThumbnailMaxWidth() else PaneManager.getLayoutSizeHint()
			c.addRequestProperty("Accept", String.format(Locale.US, "image/jpeg; pxmax=%d; pymax=%d;", sz, 10000))
		}
		addAuthHeaders(c)
		var expectedCode = HttpURLConnection.HTTP_OK
		// A positive offset requests a range and then demands 206, so a server answering 200 with
		// the whole file makes this throw.
		if (offset > 0) {
			c.addHttpRange(offset)
			expectedCode = HttpURLConnection.HTTP_PARTIAL
		}
		val rc = c.responseCode
		if (rc != expectedCode) throw IOException(readErrorMessage(c, rc))
		return c.inputStream
	}

	/**
	 * Returns the file's parent folder from file/parent; a missing parent gives an empty id, which
	 * entryUrl turns into the bare API base.
	 */
	override fun getServerInfo(le: ListEntry): DirEntry {
		val doc = fetchXml(entryUrl(le))
		val pe = doc.find("file/parent")
		val parentUrl = pe?.getText() ?: ""
		return ServerEntry.ServerParamFolder(this, stripBase(parentUrl))
	}

	private fun fetchXml(url: String): XmlDocument {
		val c = openConnectionTo(url, null)
		return parseXml(c)
	}

	// On an expired session, authorizes again and retries the request once
	private fun openConnectionTo(url: String, method: String?): HttpURLConnection {
		ensureLoggedIn()
		var c = URL(url).openConnection() as HttpURLConnection
		if (method != null)
			c.requestMethod = method
		addAuthHeaders(c)
		var rc = c.responseCode
		if (rc >= 300) {
			// Retries only on a 401 whose message is exactly Unauthorized and when a session
			// existed; otherwise, or if the retry fails, the last status is thrown as IOException.
			if (rc == HttpURLConnection.HTTP_UNAUTHORIZED && "Unauthorized" == c.responseMessage && null != authHeader) {
				try {
					authenticate()
					c = URL(url).openConnection() as HttpURLConnection
					if (method != null)
						c.requestMethod = method
					addAuthHeaders(c)
					rc = c.responseCode
					if (rc < 300)
						return c
				} catch (e: FileSystemException) {
					e.printStackTrace()
				}
			}
			throw IOException(readErrorMessage(c, rc))
		}
		return c
	}

	private fun addFolders(lister: DirListing, doc: XmlDocument) {
		for (e in doc.findAll("collectionContents/collection")) {
			// Top-level folders get the root param, so canCopyTo rejects them as copy targets.
			val ent = parseFolderEntry(e, lister.parentDir == this)
			if (ent != null)
				lister.addNamedEntry(ent, ent.name)
		}
	}

	private fun parseFolderEntry(e: XmlElement, root: Boolean): DirEntry? {
		val dn = e.findByPath("displayName")
		if (null == dn)
			return null
		val ref = e.findByPath("ref") ?: return null
		val url = ref.getText() ?: return null
		val params = if (root) mapOf("root" to "") else null
		val de = ServerEntry.ServerParamFolder(this, stripBase(url), params = params)
		// A displayName element without text throws here rather than being skipped.
		de.name = requireNotNull(dn.getText())
		if (root) {
			// Icons are chosen by comparing the full ref URL with the special folder URLs from
			// invalidateCache.
			when (url) {
				mobilePhotosUrl -> de.setIconRes(R.drawable.le_folder_dcim)
				deletedUrl -> de.setIconRes(R.drawable.le_folder_trash)
				magicBriefcaseUrl -> de.setIconRes(R.drawable.le_folder_user)
			}
		}
		return de
	}

	private fun listRootFolders(lister: DirListing) {
		val doc = fetchXml("$userUrl/folders/contents")
		addFolders(lister, doc)
	}

	/**
	 * Unlike openConnectionTo, these helpers do not retry after an expired session.
	 */
	private fun postXml(url: String, body: String): HttpURLConnection {
		ensureLoggedIn()
		return sendXml(url, "POST", body)
	}

	private fun putXml(url: String, body: String) {
		ensureLoggedIn()
		sendXml(url, "PUT", body)
	}


	private fun addAuthHeaders(c: HttpURLConnection) {
		c.addRequestProperty("User-Agent", app.userAgent)
		// Before login the header is left out, which the authorization request itself needs.
		authHeader?.let { c.addRequestProperty("Authorization", it) }
	}

	private fun authenticate() {
		val user = escapeXml(userName2 ?: "")
		val pwd = escapeXml(secret ?: "")
		val xml = StringBuilder()
				.append("<authRequest>")
				.append("<username>").append(user).append("</username>")
				.append("<password>").append(pwd).append("</password>")
				.append("<accessKeyId>").append("YOUR_ACCESS_KEY_ID").append("</accessKeyId>")
				.append("<privateAccessKey>").append("YOUR_PRIVATE_ACCESS_KEY").append("</privateAccessKey>")
				.append("</authRequest>")
				.toString()

		val body = prependXmlHeader(xml)
		authHeader = null
		try {
			val c = sendXml("https://api.sugarsync.com/authorization", "POST", body)
			// The session value comes from the Location header and the user URL from
			// authorization/user; a reply without that element counts as an invalid login.
			authHeader = c.getHeaderField("Location")
			val doc = parseXml(c)
			val user = doc.find("authorization/user")
					?: throw InvalidNameException("Invalid authorization")
			userUrl = user.getText()
		} catch (e: IOException) {
			// Network errors surface as invalid-name errors carrying the message or class name.
			throw InvalidNameException(e.messageOrClassName)
		}
	}

	private fun login() {
		authenticate()
		try {
			invalidateCache()
		} catch (e: IOException) {
			throw InvalidNameException(e.messageOrClassName)
		}
	}

	@Throws(IOException::class)
	private fun sendXml(url: String, method: String, body: String): HttpURLConnection {
		val c = URL(url).openConnection() as HttpURLConnection
		c.requestMethod = method
		c.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
		addAuthHeaders(c)
		c.doOutput = true
		// toByteArray encodes UTF-8, matching the charset declared in Content-Type.
		ByteArrayInputStream(body.toByteArray()).use { it.copyTo(c.outputStream) }

		val rc = c.responseCode
		// Error statuses throw with the server's message, so callers only get successful
		// connections.
		if (rc >= 300)
			throw IOException(readErrorMessage(c, rc))
		return c
	}

	companion object {
		/**
		 * Registers the icon and label and the factory that builds a root for a file system and
		 * Uri.
		 */
		val serverInfo = ServerInfo(R.drawable.le_sugarsync, "SugarSync") { fs, path -> SugarSyncRoot(fs, path) }

		private fun prependXmlHeader(s: String): String {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>$s"
		}

		@Throws(IOException::class)
		private fun parseXml(c: HttpURLConnection): XmlDocument {
			try {
				// Parser errors are rethrown as IOException so callers handle a single exception
				// type.
				return XmlDocument(c.inputStream, null, false)
			} catch (e: XmlPullParserException) {
				throw IOException(e.message)
			}
		}

		private fun entryUrl(le: ListEntry): String {
			// Casts to ServerParams, so any other entry type throws ClassCastException; ids
			// lacking the base get it prefixed, e.g. id abc becomes the base followed by abc.
			val id = (le as ServerEntry.ServerParams).id
			return if (!id.startsWith("https://api.sugarsync.com/")) "https://api.sugarsync.com/$id" else id
		}

		// Shifts the parsed time by the local time zone offset
		private fun toServerTime(t: Date): Long {
			return t.time + TimeZone.getDefault().getOffset(t.time)
		}

		private fun stripBase(url: String): String {
			// 26 is the length of the base prefix, so stripBase and entryUrl undo each other for
			// API URLs.
			return if (url.startsWith("https://api.sugarsync.com/")) url.substring(26) else url
		}

		/**
		 * Single-letter fields accept unpadded numbers, and parse ignores any text after the
		 * seconds, such as a zone suffix.
		 */
		private val dateFormat = SimpleDateFormat("y-M-d'T'H:m:s", Locale.US)

		// Escapes XML markup characters; characters above '~' become numeric references
		fun escapeXml(t: CharSequence): String {
			return buildString {
				for (c in t) {
					when (c) {
						'<' -> append("&lt;")
						'>' -> append("&gt;")
						'\"' -> append("&quot;")
						'&' -> append("&amp;")
						else -> {
							// Code points above 126, including every non-ASCII char, become
							// numeric references, e.g. 'é' is written as "&#233;"; each UTF-16
							// surrogate half is written as its own reference.
							if (c > '~')
								append("&#").append(c.code).append(';')
							else
								append(c)
						}
					}
				}
			}
		}
	}
}
