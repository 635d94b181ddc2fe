/*
 * Models an HTTP-backed server entry: it turns a saved server uri into stored credentials, opens
 * and runs HttpURLConnection requests, and streams uploads (plain or multipart) back to the
 * server. Requests go through openConnection, which applies timeouts and the configureConnection
 * hook, then createAndRunHttpConnection, which reads the status and retries once without
 * credentials on 401. Upload streams set the flag cached after a successful response, and the next
 * listFiles call clears it and calls invalidateCache. The companion holds the parsing helpers for
 * charsets, dates, JSON and XML responses, and optional logging of requests and results.
 */
package com.elnerel.Xplorf.FileSystem.net

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.text.SpannableStringBuilder
import com.selrevan.util.AlphaSpan
import com.selrevan.util.OutOfMemoryIOException
import com.selrevan.util.appendWithBold
import com.selrevan.util.appendWithSpan
import com.selrevan.util.hostPort
import com.selrevan.util.messageOrClassName
import com.selrevan.util.readAsString
import com.selrevan.util.toLowerCaseRoot
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.ListItems
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.PaneItemHolder
import com.elnerel.Xplorf.utils.HttpServer
import com.elnerel.Xplorf.utils.XmlDocument
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.X509Certificate
import java.text.DateFormat
import java.util.Date
import java.util.Random
import java.util.TimeZone
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

abstract class HttpEntry(
    fs: BaseFileSystem,
    icon: Int,
    private val logger: ((CharSequence) -> Unit)? = null,
) : ServerEntry(fs), CloudFileSystem.ChildNames {
    override fun getResolvedFileSystem() = fileSystem

    init {
        iconRes = icon
    }

    /**
     * Rebuilds userInfo from the parts splitUserInfo returns, URI-encoding each and joining them
     * with ':', so ["me", "p@ss"] becomes "me:p%40ss"; hasCredentials follows whether anything was
     * stored.
     */
    override fun applyUri(uri: Uri?) {
        super.applyUri(uri)

        userInfo = null
        splitUserInfo()?.let {
            userInfo = Uri.encode(it[0])
            if (it.size > 1)
                userInfo += ":"+ Uri.encode(it[1])
        }
        hasCredentials = !userInfo.isNullOrEmpty()
    }

    protected open fun clearUserInfo() {
        userInfo = null
    }

    /**
     * Operations are offered only once a uri is set.
     */
    override val operations: Array<Operation>? get() {
        return if (uri != null) DEFAULT_OPERATIONS else null
    }

    open fun sameServer(other: HttpEntry): Boolean {
        return uri == other.uri
    }

    /**
     * With no subtitle passed and no second text line, the server type's display name is shown;
     * the recursive call passes a non-null subtitle, so it ends in the super call.
     */
    override fun setSubtitle(holder: PaneItemHolder, subtitle: CharSequence?) {
        if (subtitle == null && getText2() == null) {
            server
            (this as? HttpEntry)?.serverInfo?.let {
                setSubtitle(holder, it.getDisplayName())
                return
            }
        }

        super.setSubtitle(holder, subtitle)
    }

    /**
     * While a directory's contents are still unknown, hidden names count as present without a
     * lookup; otherwise dir must implement ChildNames or the cast throws.
     */
    open fun hasChild(dir: DirEntry, name: String): Boolean {
        if (!dir.isContentsKnown && isHiddenName(dir, name))
            return true
        return (dir as CloudFileSystem.ChildNames).childNames.contains(name)
    }

    protected open fun isHiddenName(dir: DirEntry, name: String): Boolean = false

    open fun isEntryVisible(de: DirEntry): Boolean = true
    /**
     * Accessibility defaults to visibility, so subclasses overriding only isEntryVisible affect
     * both.
     */
    open fun isEntryAccessible(de: DirEntry): Boolean = isEntryVisible(de)

    override fun bindViewHolder(holder: PaneItemHolder) {
        super.bindViewHolder(holder)
        (holder as ListItems.ListItemHolder).binder.bind(holder.app, lastModified, length)
    }

    open fun canCopyTo(le: ListEntry): Boolean = true

    open fun canShare(le: ListEntry): Boolean = false

    open fun isForeign(le: ListEntry): Boolean = le !is ServerEntry

    /**
     * Another HttpEntry is always a link target; any other entry defers to whether the file system
     * can rename it.
     */
    open fun canLinkTo(le: ListEntry): Boolean = if (le is HttpEntry) true else fileSystem.canRename(le)

    /**
     * Sends one file as multipart/form-data: optional header fields become their own parts before
     * the file part, and the buffered part headers are written lazily on the first write or on
     * close.
     */
    open inner class MultipartUploadStream(con: HttpURLConnection, formName: String, fileName: String?, headers: HeaderList?, contentLength: Long = -1, contentType: String = "application/octet-stream", withCharset: Boolean = true, uploadMethod: Int = 2) : UploadStream(con) {
        private var headerBytes: ByteArray?
        private var trailerBytes: ByteArray?

        init {
            // The boundary is random, 30 to 40 characters long, and is used both in the
            // Content-Type header and in every part delimiter.
            val boundary = generateBoundary()
            con.setRequestProperty("Content-Type", "multipart/form-data; "+ (if (withCharset) "charset=UTF-8; " else "") + "boundary=$boundary")

            val header = StringBuilder()
            if (headers != null) for (h in headers) {
                writePart(boundary, h.name, null, null, header, withCharset)
                header.append(h.value).append("\r\n")
            }

            writePart(boundary, formName, fileName?.let { "filename=\"$it\"" }, contentType, header, withCharset)

            headerBytes = header.toString().toByteArray()

            trailerBytes = "\r\n--${boundary}--\r\n".toByteArray()

            // The fixed length must include the multipart framing: a 1000-byte file with 200
            // header bytes and a 40-character boundary (48 trailer bytes) gives 1248. With
            // uploadMethod 1 an unknown length is refused; otherwise chunks of 16 KiB are used.
            val cl = headerBytes!!.size + trailerBytes!!.size
            if (contentLength != -1L) {
                con.setFixedLengthStreamingMode(contentLength + cl)
            } else {
                if (uploadMethod == 1) throw IOException("Unknown content length")
                con.setChunkedStreamingMode(16 * 1024)
            }

            // The output stream is opened only after the streaming mode is set, because
            // HttpURLConnection rejects that setting once connected.
            openOutputStream()
        }

        private fun generateBoundary(): String {
            val res = StringBuilder()
            val rnd = Random()
            val cnt = rnd.nextInt(11) + 30
            for (i in 0 until cnt) {
                // Draws from 62 symbols: 0 to 9 map to digits, 10 to 35 to lowercase letters and
                // 36 to 61 to uppercase, so ch = 37 gives 'B'.
                val ch = rnd.nextInt(('9' - '0' + 1) + ('z' - 'a' + 1) + ('Z' - 'A' + 1))
                res.append(when {
                    ch < 10 -> '0' + ch
                    ch < 36 -> 'a' + (ch - 10)
                    else -> 'A' + (ch - 36)
                })
            }
            return res.toString()
        }

        // Nulling headerBytes after writing makes later calls no-ops, so the header is sent
        // exactly once.
        private fun flushHeader() {
            headerBytes?.let {
                out.write(it)
                headerBytes = null
            }
        }

        private fun writePart(boundary: String, name: String, fileName: String?, contentType: String?, sb: StringBuilder, withCharset: Boolean) {
            sb.append("--").append(boundary).append("\r\n")
            sb.append("Content-Disposition: form-data; "+ (if (withCharset) "charset=UTF-8; " else "")).append("name=\"").append(name).append("\"")
            if (fileName != null) sb.append("; ").append(fileName)
            sb.append("\r\n")
            if (contentType != null) sb.append("Content-Type: $contentType").append("\r\n")
            sb.append("\r\n")
        }

        // A successful upload marks the listing as stale, so the next listFiles calls
        // invalidateCache.
        override fun checkResponseCode(code: Int) {
            super.checkResponseCode(code)
            cached = true
        }

        // Header, data and trailer must be sent in this order; flushing the header here covers an
        // empty upload with no write calls. Nulling trailerBytes keeps a second close from writing
        // it again.
        override fun close() {
            flushHeader()
            flush()

            trailerBytes?.let {
                out.write(it)
                trailerBytes = null
            }
            super.close()
        }

        override fun write(buffer: ByteArray, off: Int, len: Int) {
            flushHeader()
            super.write(buffer, off, len)
        }
    }

    /**
     * The base upload stream: out must be set by openOutputStream before any write or close, else
     * the lateinit access throws.
     */
    open inner class UploadStream(protected val con: HttpURLConnection) : OutputStream() {
        protected lateinit var out: OutputStream
        private var closed = false

        init {
            con.doOutput = true
        }

        /**
         * Only the first close closes the body and reads the response, so the status is checked
         * once; only 200 or 201 count as success.
         */
        override fun close() {
            if (!closed) {
                closed = true
                out.close()

                val code = con.responseCode
                checkResponseCode(code)
            }
        }

        open fun openOutputStream() {
            out = con.outputStream
        }

        /**
         * Routed through the array form so subclasses overriding write(buffer, off, len) see
         * single bytes too.
         */
        final override fun write(b: Int) {
            write(byteArrayOf(b.toByte()))
        }

        override fun write(buffer: ByteArray, off: Int, len: Int) {
            try {
                out.write(buffer, off, len)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                throw OutOfMemoryIOException()
            }
        }

        protected open fun checkResponseCode(code: Int) {
            if (!(code == 200 || code == 201)) throw IOException("Upload error code: ${readErrorMessage(con, code)}")
        }
    }

    /**
     * Returns the still-open connection for any status below 300. IOExceptions from reading the
     * status pass through unchanged; other exceptions are turned into an IOException carrying the
     * error body, or the read failure's message.
     */
    protected fun createAndRunHttpConnection(method: String?, uri: String, prepare: (HttpURLConnection.() -> Unit)? = null): HttpURLConnection {
        var con = openConnection(method, uri)
        prepare?.invoke(con)
        var code = try {
            con.responseCode
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            var msg: String? = null
            try {
                val es = con.errorStream
                if (es != null)
                    msg = es.readAsString()
            } catch (e2: Exception) {
                msg = e2.messageOrClassName
            }
            throw IOException(msg, e)
        }
        if (code < 300)
            return con

        con.disconnect()

        // A 401 with stored credentials drops them and repeats the request once with the same
        // method and URL; a second 401, or a 401 with no credentials, ends in
        // InvalidNameException, and any other failing code becomes an HttpException.
        if (code == 401) {
            if (userInfo != null) {
                // retry once after dropping stored credentials
                clearUserInfo()
                con = openConnection(con.requestMethod, con.url.toString())
                prepare?.invoke(con)
                code = con.responseCode
                if (code < 300)
                    return con
            }
            if (code == 401) throw BaseFileSystem.InvalidNameException()
        }
        throw HttpServer.HttpException(code, con.responseMessage ?: "", "HTTP err: ${readErrorMessage(con, code)}")
    }

    @Throws(IOException::class)
    protected open fun configureConnection(con: HttpURLConnection) {}

    /**
     * A null method leaves the connection's default. configureConnection runs last, so subclasses
     * can override the method and timeouts.
     */
    protected open fun openConnection(method: String?, uri: String): HttpURLConnection {
        val con = URL(uri).openConnection() as HttpURLConnection
        if (method != null)
            con.requestMethod = method
        con.connectTimeout = 30000
        con.readTimeout = 30000
        configureConnection(con)
        return con
    }

    /**
     * Does nothing without a logger. Authorization values are reduced to their scheme, so "Bearer
     * abc" is logged as "Bearer ***".
     */
    protected fun logRequest(con: HttpURLConnection, postText: String?) {
        logger?.let {
            val txt = SpannableStringBuilder().apply {
                append("> ")
                appendWithBold(con.requestMethod)
                append(" ").append(con.url.toString())
                var headers = "headers: [" + con.requestProperties.entries.joinToString {
                    val key = it.key
                    val value = it.value
                    key +'='+ when {
                        key.equals("Authorization", ignoreCase = true) ->
                            value.firstOrNull()?.substringBefore(' ')?.let { "$it ***"} ?: ""
                        else -> value.joinToString()
                    }

                } +']'
                if (headers.isNotEmpty()) {
                    append(" ")
                    appendWithSpan(headers) { createClient() }
                }
                if (postText != null)
                    append(" post: ").append(postText)
                append('\n')
            }
            logger.invoke(txt)
        }
    }

    /**
     * Reading responseCode here can trigger the request if it has not run yet. The status line
     * (null key), caching, cookie and security headers and every x- header are left out of the
     * log.
     */
    protected fun logConnectionResult(con: HttpURLConnection, resultText: String? = null) {
        logger?.let {
            val txt = SpannableStringBuilder().apply {
                append("< code: ")
                appendWithBold(con.responseCode.toString())

                val interestingHeaders = con.headerFields.entries.filter { kv ->
                    !when(kv.key?.toLowerCaseRoot()) {
                        null -> true
                        "expires", "pragma", "connection", "cache-control", "date", "keep-alive",
                        "strict-transport-security", "content-security-policy", "set-cookie" -> true
                        else -> kv.key?.startsWith("x-", true) == true
                    }
                }

                val headers = interestingHeaders.joinToString(prefix = "headers: [", postfix = "]") {
                    val key = it.key
                    val value = it.value
                    key +'='+ value.joinToString()
                }
                append(" ")
                appendWithSpan(headers) { createClient() }

                if (resultText != null)
                    append(" text: ").append(resultText)
                append('\n')
            }
            logger.invoke(txt)
        }
    }

    @Throws(IOException::class, JSONException::class)
    open fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean = false

    open fun isWritable() = true

    /**
     * Only this entry itself can be renamed here; the new name is persisted with the current
     * credentials, and any other entry yields false.
     */
    @Throws(IOException::class)
    open fun rename(le: ListEntry, newName: String): Boolean {
        if (le == this) {
            name = newName
            saveUserInfoAndName(userInfo, newName)
            return true
        }
        return false
    }

    /**
     * The new name is stored as the uri fragment inside withSavedServers, so the saved server list
     * picks up the change.
     */
    protected fun setNameAndUri(newName: String) {
        uri?.also { uri -> withSavedServers { applyUri(uri.buildUpon().fragment(newName).build()) } }
        name = newName
    }

    /**
     * Builds a scheme-less uri such as "://me@host#Box" from user info "me", the current host and
     * name "Box"; the name defaults to the current fragment.
     */
    protected open fun saveUserInfoAndName(userInfo: String?, name: String? = uri?.fragment) {
        withSavedServers {
            applyUri(Uri.parse("://${userInfo?.let {"$it@"} ?: ""}${uri?.host}${name?.let{"#$it"} ?: ""}"))
        }
    }

    override val pathString: String? get() = uri?.hostPort

    /**
     * A pending cached flag from an upload is cleared here after invalidateCache runs. When
     * serverInfo is set, the lister's path is reset to the root.
     */
    @Throws(IOException::class)
    override fun listFiles(lister: BaseFileSystem.DirListing) {
        if (cached) {
            invalidateCache()
            cached = false
        }
        serverInfo?.also {
            lister.resetPath("")
        }
    }

    @Throws(IOException::class)
    protected open fun invalidateCache() {}

    open fun updateMetadata(le: ListEntry) {
        throw IOException("Can't update file medatada")
    }

    abstract val serverInfo: ServerInfo?

    @Throws(IOException::class, JSONException::class)
    open fun findChild(parent: DirEntry, name: String): DirEntry {
        throw IOException("Not implemented")
    }

    @Throws(IOException::class)
    open fun deleteEntry(le: ListEntry): Boolean = false

    /**
     * Besides the base transfer, size, time and the cached flag are carried over; leOld must be an
     * HttpEntry or the cast throws.
     */
    override fun transferTask(leOld: ListEntry) {
        super.transferTask(leOld)
        (leOld as HttpEntry).let {
            setLength(it.length)
            lastModified = it.lastModified
            cached = it.cached
        }
    }

    /**
     * Directory uris become parameter folders keyed by the id query parameter, or an empty id when
     * there is none.
     */
    override fun entryForUri(uri: Uri, isDir: Boolean): ListEntry {
        return if (isDir) {
            val params = parseQuery(uri)
            val id = uri.getQueryParameter("id") ?: ""
            ServerEntry.ServerParamFolder(this, id, params = params)
        } else
            super.entryForUri(uri, isDir)
    }

    override val childNames: MutableSet<String> get() = extraHeaders

    /** The id the server's saved credentials carry, shared by all entries of that server. */
    var serverId: String? = null

    /**
     * Follows up to five 302 redirects via the Location header and then gives up with "Can't open
     * URI". A positive offset requests a byte range and then expects 206 instead of 200.
     */
    protected fun openInputStreamFromUri(uri: String?, offset: Long = 0, acceptRedirect: Boolean = true): InputStream {
        var newUri = uri
        if (newUri != null) {
            repeat(5) {
                try {
                    val con = URL(newUri).openConnection() as HttpURLConnection
                    if (acceptRedirect) configureConnection(con)
                    var expectedCode = HttpURLConnection.HTTP_OK
                    if (offset > 0) {
                        con.addHttpRange(offset)
                        expectedCode = HttpURLConnection.HTTP_PARTIAL
                    }
                    val code = try {
                        con.responseCode
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        throw IOException(e.messageOrClassName)
                    }
                    if (code == 302) {
                        newUri = con.getHeaderField("Location")
                    } else if (code!=expectedCode) {
                        throw IOException(readErrorMessage(con, code))
                    } else {
                        return con.inputStream
                    }
                } catch (e: BaseFileSystem.FileSystemException) {
                    throw IOException(e.messageOrClassName)
                }
            }
        }
        throw IOException("Can't open URI")
    }

    /**
     * Every trust decision is passed to the first X509TrustManager of the platform default
     * factory, initialised with a null KeyStore, which selects the system trust store.
     */
    class TrustAllManager : X509TrustManager {
        private val platformManager: X509TrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            platformManager.checkClientTrusted(chain, authType)
        }
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            platformManager.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate>? = platformManager.acceptedIssuers
    }

    class HeaderPair(val name: String, val value: String) {
        override fun toString(): String {
            return "$name=$value"
        }
    }

    /**
     * Takes alternating names and values; a trailing unpaired name is dropped, so ("A", "1", "B")
     * yields only A=1.
     */
    class HeaderList(vararg nameVal: String) : ArrayList<HeaderPair>() {
        init {
            for (i in 0 until nameVal.size / 2)
                add(HeaderPair(nameVal[i*2], nameVal[i*2+1]))
        }

        fun addHeader(name: String, value: String): Boolean {
            return add(HeaderPair(name, value))
        }
    }

    private val extraHeaders = HashSet<String>()

    companion object HttpUtil {
        private val DEFAULT_OPERATIONS = arrayOf<Operation>(
            ServerFileSystemWithSavedServers.RemoveServerOperation
        )

        private fun createClient(): AlphaSpan = AlphaSpan(0.6f)

        // Returns the charset parameter of Content-Type without surrounding quotes: "text/html;
        // charset=\"utf-8\"" gives utf-8; null if there is no header or no charset.
        private fun parseCharset(con: HttpURLConnection): String? {
            val ct = con.getHeaderField("Content-Type")
            if (ct != null) {
                for (token in ct.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    var token = token
                    token = token.trim()
                    if (token.startsWith("charset=")) {
                        var r = token.substring(8)
                        if (r.isNotEmpty() && r[0] == '"' && r[r.length - 1] == '"')
                            r = r.substring(1, r.length - 1)
                        return r
                    }
                }
            }
            return null
        }

        // Adds '?' when the url has no query yet and '&' otherwise: "a" with "x=1" gives "a?x=1",
        // and "a?y=2" gives "a?y=2&x=1".
        fun appendParam(url: String, param: String): String {
            val endsWithQuestionMark = url.indexOf('?') == -1
            return url + (if (endsWithQuestionMark) '?' else '&') + param
        }

        // With adjustToLocalTime the default zone's offset is subtracted before formatting;
        // parseDate adds it back, so the two round-trip.
        fun formatDate(time: Long, dateFormat: DateFormat, adjustToLocalTime: Boolean): String {
            val t = if (adjustToLocalTime) time - TimeZone.getDefault().getOffset(time) else time
            val date = Date(t)
            return dateFormat.format(date)
        }

        // Any parse failure yields -1, which setDateFromText treats as "no date".
        fun parseDate(text: String, dateFormat: DateFormat, adjustToLocalTime: Boolean): Long {
            return try {
                var r = dateFormat.parse(text)!!.time
                if (adjustToLocalTime)
                    r += TimeZone.getDefault().getOffset(r).toLong()
                r
            } catch (ignored: Exception) {
                -1L
            }
        }

        fun setDateFromText(fe: FileEntry, text: String, dateFormat: DateFormat, adjustToLocalTime: Boolean): Boolean {
            val time = parseDate(text, dateFormat, adjustToLocalTime)
            if (time != -1L) {
                fe.setTime(time)
                return true
            }
            return false
        }

        // Null for entries that are not ServerParams.
        fun getEntryId(le: ListEntry): String? = (le as? ServerEntry.ServerParams)?.id

        fun parseJson(con: HttpURLConnection): JSONObject {
            try {
                return JSONObject(readResponseText(con))
            } catch (e: JSONException) {
                throw IOException("Failed to parse JSON: ${e.messageOrClassName}")
            }
        }

        // The text is decoded with the response's charset, or UTF-8 if none is given; running out
        // of memory is reported as an IOException subtype.
        fun readResponseText(con: HttpURLConnection): String {
            val inp = con.inputStream
            try {
                val charset = parseCharset(con)
                return inp.readAsString(charset ?: "UTF-8")
            } catch (e: OutOfMemoryError) {
                throw OutOfMemoryIOException()
            }
        }

        // The input stream is closed once the document is built; parser errors surface as
        // IOException.
        fun openXml(con: HttpURLConnection): XmlDocument {
            try {
                con.inputStream.use {
                    return XmlDocument(it, parseCharset(con), false)
                }
            } catch (e: XmlPullParserException) {
                throw IOException(e.message)
            }
        }
    }

    /**
     * Runs with the connection's default method, so the same 401 retry and error mapping apply.
     */
    protected open fun fetchJson(uri: String): JSONObject = parseJson(createAndRunHttpConnection(null, uri))

    open class ServerInfo(val code: Int, serverName: String, creator: (CloudFileSystem, Uri) -> HttpEntry) {
        val name: String = serverName

        val entryCreator: (CloudFileSystem, Uri) -> HttpEntry = creator

        /**
         * Host part of the saved server uris of this type: the name of the type's code (its icon
         * resource), which stays the same between builds.
         */
        val typeHost: String by lazy { App.instance.resources.getResourceEntryName(code) }

        // enabled starts false and is private, so subclasses change the answer only by overriding.
        open fun isEnabled(): Boolean = enabled

        private var enabled = false

        open fun isAvailable(ctx: Context) = true
        open fun getDisplayName(): String = name

        // Short name and title both default to the full name.
        open val shortName: String get() = name
        open val title: String get() = name
        open val needsAccount: Boolean get() = false
    }
}
