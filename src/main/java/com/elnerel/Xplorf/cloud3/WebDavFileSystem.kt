/*
 * Connects to a WebDAV-style server over HTTP and maps its resources to file entries. applyUri
 * fills scheme, host, port, basePath and credentials, and it must run before any request because
 * buildUrl reads those fields. Every operation except uploads goes through executeHttpRequest. On
 * a 401 that method gets an Authorization value from setupAuth (Digest, Basic or NTLM) and sends
 * the request again. Listing parses the multistatus XML of a PROPFIND. The shared retried,
 * authHeader and digestAuth fields carry state between calls, and once retried is set all later
 * requests use SocketHttpConnection.
 */
package com.elnerel.Xplorf.cloud3

import android.net.Uri
import android.util.Base64
import com.selrevan.util.afterLastSlash
import com.selrevan.util.toBase64
import com.selrevan.util.getParentPath
import com.selrevan.util.toLowerCaseRoot
import com.selrevan.util.messageOrClassName
import com.selrevan.util.pathNotNull
import com.selrevan.util.toHexString
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.utils.HttpServer
import com.elnerel.Xplorf.utils.XmlDocument
import jcifs.smb.NtlmContext
import jcifs.smb.NtlmPasswordAuthentication
import org.xmlpull.v1.XmlPullParserException
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

open class WebDavFileSystem(fs: BaseFileSystem, logger: ((CharSequence) -> Unit)? = null) : HttpEntry(fs, Companion.serverInfo.code, logger) {

    /**
     * Hook called at the end of applyUri, after scheme, host, port, basePath and credentials have
     * been updated.
     */
    protected open fun onPathReset() {}

    override val serverInfo: HttpEntry.ServerInfo
        get() = Companion.serverInfo

    /**
     * Filled by applyUri; buildUrl passes scheme, host and port straight to the URL constructor.
     */
    protected var scheme: String? = null
    protected var host: String? = null
    /**
     * Both user and password must be non-empty before setupAuth will build any Authorization
     * value.
     */
    protected var user: String? = null
    protected var password: String? = null

    /**
     * The new instance gets only the file system and logger, so its address fields stay unset
     * until applyUri is called on it.
     */
    open fun withLogger(logger: (CharSequence) -> Unit): WebDavFileSystem {
        return WebDavFileSystem(fileSystem, logger)
    }

    /**
     * Put in front of a server address that has no "://" before it is parsed.
     */
    protected open val defaultScheme: String = "http"

    // once set, requests go through SocketHttpConnection
    protected var retried = false

    /**
     * Cached Authorization value and the default for executeHttpRequest. It is only kept for
     * non-Digest schemes, because a Digest response hashes the method and path of one request.
     */
    protected var authHeader: String? = null

    /**
     * True when the last negotiated Authorization started with "Digest ", which makes
     * openOutputStream probe for a fresh challenge before each upload.
     */
    private var digestAuth = false

    private val canList = true


    protected var basePath = ""
    private var port = -1

    /**
     * -1 means the quota was never queried, 0 means a query is running or found no quota, and 1
     * means quota values were found. invalidateCache only asks again after a query that found
     * values.
     */
    private var quotaState = -1

    /**
     * Created on first use from the default SSL context; a GeneralSecurityException at that point
     * is rethrown as an IOException.
     */
    private val sslSocketFactory by lazy {
        try {
            SSLContext.getDefault().socketFactory
        } catch (e: GeneralSecurityException) {
            throw IOException(e.message)
        }
    }

    /**
     * Depth 1 asks PROPFIND for the collection and its immediate members only.
     */
    private val depthHeaders = listOf("Depth" to "1")

    protected open val isSslAllowed: Boolean
        get() = true

    /**
     * False for subclasses, which then skip parsing the fragment in applyUri and get the inherited
     * operations and linking rules.
     */
    protected open val isExactClass: Boolean
        get() = javaClass == WebDavFileSystem::class.java

    override fun applyUri(uri: Uri?) {
        super.applyUri(uri)

        val ss = splitUserInfo()
        user = ss?.getOrNull(0)
        password = ss?.getOrNull(1)

        if (isExactClass) {
            val address = getUri4()?.fragment
            if (address != null) {
                val serverUri = Uri.parse(if (!address.contains("://")) "$defaultScheme://$address" else address)
                scheme = serverUri.scheme
                port = serverUri.port
                host = serverUri.host
                basePath = serverUri.pathNotNull
                // The trailing slash is dropped so that joining entry paths onto basePath does not
                // produce a double slash.
                if (basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length - 1)
            } else {
                // Without a fragment host stays null, and listFiles then fails with "Server
                // address not set".
                scheme = "http"
                host = null
            }
        }

        onPathReset()
    }

    protected open fun contentType(fileName: String): String? = null

    /**
     * With trustAll false, a standard connection is opened with a 30 s connect timeout. HTTPS
     * connections then get the default socket factory and hostname verifier when isSslAllowed is
     * true. With trustAll true, a SocketHttpConnection is built instead, and it gets the socket
     * factory only when isSslAllowed is true. Both kinds get a 30 s read timeout and the
     * User-Agent. The extra headers are set after Authorization, so an entry with the same name
     * replaces it.
     */
    private fun initConnection(url: URL, method: String, trustAll: Boolean, authorization: String?,
                               headers: List<Pair<String, String>>? = null): HttpURLConnection {
        val connection: HttpURLConnection
        if (!trustAll) {
            connection = url.openConnection() as HttpURLConnection
            setRequestMethod(connection, method)
            if (connection is HttpsURLConnection && isSslAllowed) {
                connection.sslSocketFactory = sslSocketFactory
                connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
            }
            connection.connectTimeout = 30_000
        } else
            connection = SocketHttpConnection(url, method, { if (isSslAllowed) sslSocketFactory else null }, 30_000)
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", app.userAgent)
        if (authorization != null)
            connection.setRequestProperty("Authorization", authorization)
        headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        return connection
    }

    /**
     * Resets the digest on every call so that one instance can hash several strings in a row. It
     * returns the hash of the string's bytes as hex text.
     */
    private class Md5Digester(private val digest: MessageDigest) : (String) -> String {
        override fun invoke(s: String): String {
            digest.reset()
            digest.update(s.toByteArray())
            return digest.digest().toHexString()
        }
    }

    /**
     * Sends a PROPFIND without a body and parses the reply as XML. The charset is UTF-8 unless a
     * charset parameter follows the media type in Content-Type. XML parse errors are rethrown as
     * IOException.
     */
    private fun propfind(url: URL, headers: List<Pair<String, String>>): XmlDocument {
        try {
            val connection = executeHttpRequest(url, "PROPFIND", headers = headers)
            logConnectionResult(connection)

            var charset = "UTF-8"
            connection.getHeaderField("Content-Type")?.let { contentType ->
                val parts = contentType.split(*charArrayOf())
                for (p in parts.drop(1)) {
                    val p2 = p.split(*charArrayOf())
                    if (p2.size == 2 && p2[0].trim().equals("charset", true)) {
                        // Surrounding spaces and double quotes are stripped from the charset
                        // value.
                        charset = p2[1].trim(' ', '"')
                        break
                    }
                }
            }

            return connection.inputStream.use {
                try {
                    XmlDocument(it, charset, true)
                } catch (e: XmlPullParserException) {
                    throw IOException(e.messageOrClassName)
                }
            }
        } catch (e: HttpServer.HttpException) {
            // Only one retry is made. Because retried is never cleared, the second attempt and
            // every later request on this instance go through SocketHttpConnection.
            if (retried || e.code == HttpURLConnection.HTTP_FORBIDDEN) throw e
            // retry once over the socket-based connection
            retried = true
            return propfind(url, headers)
        }
    }

    /**
     * Walks the WWW-Authenticate values from the failed response in order and returns the first
     * value a supported scheme can produce. Schemes it does not know are skipped, and if none
     * yields a value an IOException lists the headers it received.
     */
    private fun setupAuth(
        url: URL,
        method: String,
        trustAll: Boolean,
        connection: HttpURLConnection,
        headers: List<Pair<String, String>>? = null): String {
        if (user.isNullOrEmpty() || password.isNullOrEmpty()) throw BaseFileSystem.FileSystemException("Username/password not set")

        val authenticate = connection.headerFields["WWW-Authenticate"]
        authenticate?.forEach { h ->
            val words = h.split(*charArrayOf(), limit = 2)
            if (words.isEmpty()) return@forEach
            val auth = words[0].toLowerCaseRoot()

            val value = when (auth) {
                "digest" -> digestHeader(method, url.path, words[1])
                "basic" -> if (words.size == 2) {
                    "Basic " + "$user:$password".toBase64(true)
                } else null
                "" -> ntlmAuth(url, method, trustAll, headers)
                else -> null
            }
            value?.let { return it }
        }
        throw IOException("No supported authentication: ${authenticate?.toString() ?: "[]"}")
    }

    /**
     * Runs a two-step NTLM exchange on its own connection without the cached Authorization. The
     * first token is made from empty input. If the server answers 401, the challenge after the
     * first five characters of WWW-Authenticate is Base64-decoded and fed back to produce the
     * token that is returned. Any other answer ends in an IOException.
     */
    private fun ntlmAuth(url: URL, method: String, trustAll: Boolean, headers: List<Pair<String, String>>?): String {
        val nc = NtlmContext(NtlmPasswordAuthentication(null, user, password), false)
        var bb = nc.initSecContext(byteArrayOf(), 0, 0)
        val connection = initConnection(url, method, trustAll, null, headers)
        connection.setRequestProperty("Authorization", "" + Base64.encodeToString(bb, Base64.NO_WRAP))
        if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            connection.getHeaderField("WWW-Authenticate")?.let { h ->
                if (h.startsWith("")) {
                    val b = Base64.decode(h.substring(5).trim(), Base64.DEFAULT)
                    bb = nc.initSecContext(b, 0, b.size)
                    return "" + Base64.encodeToString(bb, Base64.NO_WRAP)
                }
            }
        }
        throw IOException("Failed to authenticate over NTLM")
    }

    /**
     * Splits the challenge on commas into key/value pairs, with lowercased keys and unquoted
     * values. It computes ha1 from user, realm and password, ha2 from method and path, and the
     * response from ha1, nonce and ha2. No qop, nc or cnonce values are used.
     */
    private fun digestHeader(method: String, uriPath: String, header: String): String {
        val attributes = HashMap<String, String>()
        for (s in header.split(',')) {
            val s2 = s.split(*charArrayOf(), limit = 2)
            if (s2.size == 2) attributes[s2[0].trim().toLowerCaseRoot()] = s2[1].trim(' ', '"') else attributes[""] = ""
        }

        val md = Md5Digester(MessageDigest.getInstance(""))
        val ha1 = md("$user:${attributes["realm"]}:$password")
        val ha2 = md("$method:$uriPath")
        val response = md("$ha1:${attributes["nonce"]}:$ha2")

        return """Digest username="$user",realm="${attributes["realm"]}",""" +
                """nonce="${attributes["nonce"]}",uri="$uriPath",algorithm=MD5,response="$response""""
    }

    /**
     * Synchronized because it reads and writes retried, authHeader and digestAuth. A request body
     * can only be sent over a SocketHttpConnection, which is chosen when retried or trustAll is
     * true; otherwise checkNotNull throws. Any status of 300 or more is an error, and the
     * connection is disconnected after the error handling. On a 401 it retries once with the new
     * Authorization. Because that retry passes a non-null authorization, a second 401 ends in
     * "Login failed", so the recursion is at most one level deep.
     */
    @Synchronized
    private fun executeHttpRequest(
        url: URL,
        method: String,
        trustAll: Boolean = false,
        requestBody: String? = null,
        headers: List<Pair<String, String>>? = null,
        authorization: String? = authHeader): HttpURLConnection {
        val connection = initConnection(url, method, retried || trustAll, authorization, headers)
        connection.doOutput = requestBody != null
        if (requestBody != null) {
            val socketConnection = connection as? SocketHttpConnection
            checkNotNull(socketConnection) { "" }
            socketConnection.execute(SocketHttpConnection.RequestBody.create(requestBody))
        }
        val responseCode: Int
        try {
            responseCode = connection.responseCode
        } catch (e: ArrayIndexOutOfBoundsException) {
            throw IOException(e.messageOrClassName)
        }
        if (responseCode >= 300) {
            logConnectionResult(connection)
            try {
                val errMsg = readErrorMessage(connection, responseCode)
                when (responseCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        if (authorization != null)
                            throw BaseFileSystem.FileSystemException("Login failed: $errMsg")
                        val auth = setupAuth(url, method, retried || trustAll, connection, headers)
                        digestAuth = auth.startsWith("Digest ")
                        // A Digest value is sent only on this retry and is not cached, since it is
                        // bound to this method and path.
                        authHeader = if (!digestAuth) auth else null
                        return executeHttpRequest(url, method, trustAll, requestBody, headers, auth)
                    }
                    HttpURLConnection.HTTP_FORBIDDEN -> throw BaseFileSystem.FileSystemException("Login failed: $errMsg")
                    else -> throw HttpServer.HttpException(responseCode, connection.responseMessage ?: "", errMsg)
                }
            } finally {
                connection.disconnect()
            }
        }
        return connection
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    private fun executeRequestAndGetContent(url: URL, method: String, headers: List<Pair<String, String>>? = null): InputStream =
        executeHttpRequest(url, method, headers = headers).inputStream

    /**
     * The server root maps to the empty path, so its URL is basePath itself.
     */
    private fun ListEntry.pathOf() = if (this is HttpEntry) "" else path

    private fun ListEntry.urlOf() = buildUrl(pathOf(), isDir = this is DirEntry)

    /**
     * Encodes the path but keeps "/" separators, so "a b/c" becomes "a%20b/c". It then joins the
     * result onto basePath and adds a trailing slash for directories.
     */
    private fun buildUrl(path: String, isDir: Boolean): URL {
        var s = BaseFileSystem.joinPath(basePath, Uri.encode(path, "/"))
        if (isDir && !path.endsWith("/")) s += '/'
        return URL(scheme, host, port, s)
    }

    override fun isEntryVisible(de: DirEntry) = true

    override fun isEntryAccessible(de: DirEntry) = isEntryVisible(de)


    override fun canCopyTo(le: ListEntry) = le != this

    /**
     * Sends a PROPFIND for the named child and returns true only when the server answers 2xx. Any
     * exception, including an HTTP error, gives false.
     */
    override fun isHiddenName(dir: DirEntry, name: String): Boolean {
        try {
            val url = dir.urlOf()
            val connection = executeHttpRequest(URL(url.toString() + Uri.encode(name)), "PROPFIND")
            val responseCode = try {
                connection.responseCode
            } finally {
                connection.disconnect()
            }
            if (responseCode / 100 == 2) return true
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Errors come out as exceptions from executeHttpRequest, so the method returns true only after
     * the DELETE succeeds.
     */
    override fun deleteEntry(le: ListEntry): Boolean {
        val url = le.urlOf()
        executeHttpRequest(url, "DELETE").disconnect()
        return true
    }

    /**
     * Renaming the server root only changes its local name. For other entries the URL is decoded
     * and trimmed before the destination is built, then re-encoded with ":" and "/" kept. That way
     * ".../dir/old.txt" moves to ".../dir/new.txt" without its existing escapes being encoded
     * twice.
     */
    override fun rename(le: ListEntry, newName: String): Boolean {
        if (le == this) {
            name = newName
            return true
        }
        val url = le.urlOf()
        val absPath = Uri.decode(url.toString().trimEnd('/'))
        val parentPath = getParentPath(absPath)!!
        val newPath = BaseFileSystem.joinPath(parentPath, newName) + if (le is DirEntry) "/" else ""
        executeHttpRequest(
            url, "MOVE", headers = listOf(stringResolver("") to Uri.encode(newPath, ":/"))
        ).disconnect()
        return true
    }

    override fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?) = false

    override fun canLinkTo(le: ListEntry): Boolean = if (le is HttpEntry) !isExactClass else super.canLinkTo(le)

    override fun findChild(parent: DirEntry, name: String): DirEntry {
        // Children of the root are addressed as "/name"; other children use the parent's
        // childPath.
        val fullPath = if (parent == this) "/$name" else parent.childPath(name)
        try {
            val url = buildUrl(fullPath, isDir = true)
            // The method name comes from stringResolver. A 405 answer triggers a Depth 0 PROPFIND
            // on the parent whose result is discarded, and any other HTTP error is swallowed.
            executeHttpRequest(url, stringResolver("")).disconnect()
        } catch (ex: HttpServer.HttpException) {
            if (ex.code == HttpURLConnection.HTTP_BAD_METHOD) propfind(parent.urlOf(), listOf("Depth" to "0"))
        }
        // A new folder entry is returned whatever the server answered, marked so that its contents
        // are fetched later.
        return ServerEntry.ServerFolder(this).also { it.isContentsKnown = false }
    }

    /**
     * Keeps only the responses whose decoded href path lies under the listed directory's server
     * path, and names each entry by the rest of that path. With a prefix of "/files/docs/", an
     * href of "/files/docs/a.pdf" gives "a.pdf". The directory's own href, trimmed to
     * "/files/docs", does not start with that prefix and is skipped.
     */
    @Throws(IOException::class)
    override fun listFiles(lister: BaseFileSystem.DirListing) {
        if (host == null) throw BaseFileSystem.FileSystemException("Server address not set")
        val serverPath = ServerEntry.normalizePath(BaseFileSystem.joinPath(basePath, lister.parentDir.pathOf() + "/"))

        for (e in propfind(lister.parentDir.urlOf(), depthHeaders).findAll("multistatus/response")) {
            val href = e.findByPath("href") ?: continue
            val hrefUri = Uri.parse(href.text)
            val name = hrefUri.pathNotNull.trimEnd('/')
            var isDir = false
            if (!name.startsWith(serverPath)) continue
            val name2 = name.substring(serverPath.length)
            // An empty remainder means the response describes the listed directory itself.
            if (name2.isEmpty()) continue
            val stats = e.findByPath("propstat/prop") ?: continue
            if (stats.findByPath("resourcetype/collection") != null) isDir = true
            // A missing or unparsable modification date falls back to 0.
            val lastModified = stats.findByPath("getlastmodified")?.text?.let { HttpEntry.parseDate(it, DATE_FORMAT, true) } ?: 0L
            val entry: ListEntry = if (isDir)
                ServerEntry.ServerFolder(this, lastModified)
            else {
                // Files without getcontentlength get length -1.
                val length = stats.findByPath("getcontentlength")?.text?.toLong() ?: -1L
                createListedFileEntry(lister, name2, lastModified, length)
            }
            lister.addNamedEntry(entry, name2)
        }
        super.listFiles(lister)
    }

    /**
     * A non-zero offset adds a Range header open at the end, so offset 1000 sends "bytes=1000-"
     * and asks for everything from byte 1000 on. A FileSystemException, such as a failed login, is
     * rethrown as an IOException.
     */
    override fun openInputStream(le: ListEntry, index: Int, offset: Long): InputStream {
        try {
            val url = le.urlOf()
            return if (offset == 0L)
                executeRequestAndGetContent(url, "GET")
            else {
                executeRequestAndGetContent(url, "GET", listOf(
                    "Accept-Ranges" to "bytes",
                    "Range" to "bytes=$offset-"
                ))
            }
        } catch (e: BaseFileSystem.FileSystemException) {
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * Opens the PUT connection directly through initConnection, never through
     * SocketHttpConnection, so there is no 401 retry here except the Digest probe. A length of -1
     * switches to chunked streaming mode; any other value is sent as a fixed length.
     */
    override fun openOutputStream(le: ListEntry, fileName: String?, length: Long, timeStamp: Long?): OutputStream {
        var fullPath = le.pathOf()
        if (fileName != null) fullPath = BaseFileSystem.joinPath(fullPath, fileName)
        val targetName = afterLastSlash(fullPath)

        val url = buildUrl(fullPath, false)

        fun makeConnection(authHeader: String?): HttpURLConnection {
            val conn = initConnection(url, "PUT", false, authHeader)
            if (length == -1L) conn.setChunkedStreamingMode(0) else conn.setFixedLengthStreamingMode(length)
            contentType(targetName)?.let { conn.setRequestProperty("Content-Type", it) }
            return conn
        }

        var connection = makeConnection(authHeader)
        // Reading responseCode sends a first, empty PUT. Because that connection has already been
        // used, a fresh one is always made. It carries a new Digest answer if the probe got a 401,
        // or the cached header otherwise.
        if (digestAuth) connection = if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            makeConnection(setupAuth(url, "PUT", false, connection))
        else
            makeConnection(authHeader)

        return object : UploadStream(connection) {
            // Any non-2xx status fails the upload. On success a named file is recorded in the
            // parent's known child names when the parent keeps them.
            override fun checkResponseCode(code: Int) {
                if (code / 100 != 2) throw IOException("Upload error code: ${readErrorMessage(connection, code)}")
                if (fileName != null) (le as? CloudFileSystem.ChildNames)?.childNames?.add(targetName)
                cached = true
            }
        }.also { it.openOutputStream() }
    }

    override val operations: Array<Operation>? get() = if (isExactClass) arrayOf<Operation>(
        (fileSystem as CloudFileSystem).EditServerOperation(),
        ServerFileSystemWithSavedServers.RemoveServerOperation
    ) else super.operations

    /**
     * Always true, because canList is a constant true.
     */
    fun supportsSearch() = canList

    /**
     * Queries the quota with a PROPFIND that has an XML body, which forces trustAll so that a
     * SocketHttpConnection carries the body. Entry fields are reused for the result: length holds
     * available plus used space, and lastModified holds used space. For example, 600 available and
     * 400 used give a length of 1000 and a lastModified of 400. Errors are printed and otherwise
     * ignored.
     */
    override fun invalidateCache() {
        when (quotaState) {
            -1 -> quotaState = 0
            0 -> return
        }
        try {
            val connection = executeHttpRequest(buildUrl("", true), "PROPFIND", trustAll = true,
                requestBody = "<?xml version=\"1.0\" ?> <D:propfind xmlns:D=\"DAV:\"> <D:prop> <D:quota-available-bytes/> <D:quota-used-bytes/> </D:prop> </D:propfind>",
                headers = listOf("Depth" to "0", "Content-Type" to "text/xml"))
            try {
                if (connection.responseCode / 100 == 2) {
                    var inp = connection.inputStream
                    try {
                        logConnectionResult(connection)
                        // Wraps the stream so that it supports mark and reset before the XML is
                        // parsed.
                        if (!inp.markSupported()) inp = BufferedInputStream(inp)
                        XmlDocument(inp, null, true).find("multistatus/response/propstat/prop")?.let { propstats ->
                            propstats.children?.forEach { c ->
                                when (c.name) {
                                    "quota-available-bytes" -> if (c.text != null) {
                                        setLength(c.text!!.toLong())
                                        // A negative available value is clamped to 0, and then no
                                        // total is computed below.
                                        if (length < 0) setLength(0)
                                    }
                                    "quota-used-bytes" -> if (c.text != null) lastModified = c.text!!.toLong()
                                }
                            }
                            if (length > 0) setLength(length + lastModified)
                            // State 1 allows later refreshes; state 0 stops every further quota
                            // query.
                            quotaState = if (length != 0L || lastModified != 0L) 1 else 0
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        inp.close()
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    companion object {
        /**
         * Factory that creates an instance and applies the server URI to it at once.
         */
        val serverInfo = HttpEntry.ServerInfo(R.drawable.le_webdav, "") { fs, uri -> WebDavFileSystem(fs).also { it.applyUri(uri) } }
        private val DATE_FORMAT = SimpleDateFormat("", Locale.US)

        // Falls back to setting the method field by reflection when the connection rejects the method
        private fun setRequestMethod(connection: HttpURLConnection, method: String) {
            try {
                connection.requestMethod = method
            } catch (e: ProtocolException) {
                try {
                    var conn: HttpURLConnection? = connection
                    try {
                        // If the connection wraps another one in a field named "delegate", the
                        // method is set on the wrapped connection instead.
                        val fld = connection.javaClass.getDeclaredField("delegate")
                        fld.isAccessible = true
                        conn = fld[connection] as HttpURLConnection?
                    } catch (e: NoSuchFieldException) {
                    }
                    if (conn != null) {
                        var cls: Class<*> = conn.javaClass
                        // Walks up the class chain to HttpURLConnection itself, whose superclass
                        // is no longer assignable to it, and sets the method field declared there.
                        while (HttpURLConnection::class.java.isAssignableFrom(cls.superclass!!)) cls = cls.superclass!!
                        val fld = cls.getDeclaredField("method")
                        fld.isAccessible = true
                        fld[conn] = method
                    }
                } catch (e: Exception) {
                    // Any reflection failure is rethrown unchecked as a RuntimeException.
                    throw RuntimeException(e)
                }
            }
        }
    }
}
