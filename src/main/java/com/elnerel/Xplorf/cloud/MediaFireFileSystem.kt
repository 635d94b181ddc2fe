/*
 * Connects the app's cloud browsing to the MediaFire 1.5 REST API. Every call goes through
 * fetchJson, which prefixes the API base, and then through openConnection, which gets a session
 * token from the stored credentials when none is held and appends it to the query. parseResponse
 * unwraps each reply and turns an Error result into an IOException. listFiles pages through
 * folders and files, adds a trash folder at the root, and drops cached download links that
 * openInputStream would otherwise reuse. Uploads, deletes and listings all share tokenResponse,
 * which failed requests clear so that the next call logs in again.
 */
package com.elnerel.Xplorf.cloud

import android.net.Uri
import com.ralrevel.GrowBuffer
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getStringOrNull
import com.selrevan.util.toHexString
import com.selrevan.util.toList
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.FileSystemException
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.InvalidNameException
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerParamFolder
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Root entry of an account. Its id is empty, so requests made for the root leave out folder_key.
 */
class MediaFireFileSystem private constructor(fs: CloudFileSystem, uri: Uri) : CredentialsFileSystem(fs, R.drawable.le_mediafire), ServerEntry.ServerParams {
    override val isAnonymousAllowed: Boolean get() = true

    override val id: String = ""

    /**
     * Copying into the trash folder is refused. Linking is refused for the trash folder and for
     * anything listed inside it, as isTrashed decides.
     */
    override fun canCopyTo(le: ListEntry): Boolean = le !is TrashFolder
    override fun canLinkTo(le: ListEntry): Boolean = !isTrashed(le)

    override fun invalidateCache() {
        try {
            val info = fetchJson("user/get_info.php").getJSONObject("user_info")
            // Used bytes are kept in lastModified, and capacity (base plus the optional bonus
            // storage) becomes the length. For example, base 10 GB with no bonus gives 10 GB.
            lastModified = info.getLong("used_storage_size")
            setLength(info.getLong("base_storage") + info.optLong("bonus_storage", 0))
            val dn = info.optString("display_name")
            // The root takes the account's display name only when the uri has no fragment and the
            // name is non-empty.
            if (uri4?.fragment == null && dn.isNotEmpty()) rename(this, dn)
        } catch (e: JSONException) { e.printStackTrace() }
    }

    /**
     * Entry with an empty id whose trash parameter makes listFiles query device/get_trash.php
     * instead of folder content.
     */
    private inner class TrashFolder : ServerParamFolder(this@MediaFireFileSystem, "", 0, mapOf("trash" to "")) {
        init {
            setIconRes(R.drawable.le_folder_trash)
        }
    }

    private fun requestSucceeded(uri: String): Boolean {
        // API errors already throw inside fetchJson, so this only tells Success apart from any
        // other result.
        return fetchJson(uri).getString("result") == "Success"
    }

    override fun deleteEntry(le: ListEntry): Boolean {
        val key = getEntryId(le)
        // Entries already in trash are purged, others are moved to trash
        val op = if ((le as ServerEntry.ServerParams).hasParam("in_trash")) "purge" else "delete"
        // isSelectable picks the folder endpoint keyed by folder_key; otherwise the file endpoint
        // keyed by quick_key is used.
        return requestSucceeded(if (le.isSelectable) "folder/$op.php?folder_key=$key" else "file/$op.php?quick_key=$key")
    }

    override fun rename(le: ListEntry, name: String): Boolean {
        // When the base class handles the rename, no request is sent.
        if (super.rename(le, name)) return true

        val key = getEntryId(le)
        return requestSucceeded(if (le.isSelectable) "folder/update.php?folder_key=$key&foldername=" + Uri.encode(name)
                                else "file/update.php?quick_key=$key&filename=" + Uri.encode(name))
    }

    override fun findChild(parent: DirEntry, name: String): DirEntry {
        // Resolves the child by asking the server to create the folder with duplicate names
        // disallowed. It returns a folder built from the returned folder_key, which is empty when
        // the reply lacks it.
        val enc = "folder/create.php?allow_duplicate_name=no&foldername=" + Uri.encode(name)
        val parentKey = getEntryId(parent) as String
        // A root parent has an empty key, so parent_key is left out.
        val jListing = fetchJson(if (parentKey.isNotEmpty()) "$enc&parent_key=$parentKey" else enc)
        val result = jListing.getString("result")
        if (result != "Success") throw IOException("Invalid result: $result")
        val newFolderKey =  jListing.optString("folder_key", "")
        return ServerParamFolder(this, newFolderKey)
    }

    /**
     * Held session reply. Null means openConnection must fetch a new token before the next
     * request.
     */
    private var tokenResponse: JSONObject? = null

    init {
        // Kotlin initializes members in declaration order, so applyUri runs before linkCache below
        // exists.
        applyUri(uri)
    }

    override fun fetchJson(uri: String): JSONObject {
        val u = "https://www.mediafire.com/api/1.5/$uri"
        val resp = try {
            super.fetchJson(u)
        } catch (e: IOException) {
            tokenResponse = null
            try {
                super.fetchJson(u)
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
        }
        // parseResponse runs outside the retry, so a server-side Error result is not retried.
        return parseResponse(resp)
    }

    override fun openConnection(method: String?, uri: String): HttpURLConnection {
        // Login happens on the first request and on the first request after the token was cleared.
        if (tokenResponse == null) {
            if (userName2 == null || secret == null) throw InvalidNameException()

            // Request signature is SHA-1 of e-mail, password, application id and API key
            val plt =  (userName2 + secret) + "YOUR_APP_ID_AND_API_KEY"

            val sig = try {
                MessageDigest.getInstance("SHA-1").digest(plt.toByteArray()).toHexString(false)
            } catch (e: NoSuchAlgorithmException) {
                throw IOException(e.messageOrClassName)
            }

            val url = try {
                URL("https://www.mediafire.com/api/1.5/user/get_session_token.php?email=" + Uri.encode(userName2) +
                        "&password=" + Uri.encode(secret) + "&application_id=YOUR_APP_ID" +
                        "&signature=" + sig + "&response_format=json")
            } catch (e: MalformedURLException) {
                throw IOException(e.messageOrClassName)
            }
            val conn = url.openConnection() as HttpURLConnection
            val code = conn.responseCode
            // A status of 300 or higher on the token request is reported as InvalidNameException,
            // not as a plain IOException.
            if (code >= 300) throw InvalidNameException("Refresh token HTTP error $code")
            try {
                val json = HttpEntry.parseJson(conn)
                tokenResponse = json.getJSONObject("response")
            } catch (e: JSONException) { throw IOException("Can't parse token: " + e.messageOrClassName) }
        }
        val suri = try {
            val ss = tokenResponse?.getString("session_token")
            // Every request gets session_token and response_format=json appended, including the
            // full upload URLs built by openOutputStream.
            HttpEntry.appendParam(uri, "session_token=$ss&response_format=json")
        } catch (e: JSONException) {
            // A reply without session_token is dropped so the next call logs in again.
            tokenResponse = null
            throw IOException(e.messageOrClassName)
        }
        return super.openConnection(method, suri)
    }

    /**
     * Maps a file quick key to its direct download link. The map is guarded by its own lock.
     */
    private val linkCache = HashMap<String, String?>()

    private fun getDownloadLink(le: ListEntry): String? {
        val key = getEntryId(le) as String
        synchronized(linkCache) {
            // The first direct_download link found is stored. getOrPut treats a null value as
            // absent, so a file with no link is asked for again on the next read.
            return linkCache.getOrPut(key) {
                val jl = fetchJson("file/get_links.php?link_type=direct_download&quick_key=$key").getJSONArray("links")

                jl.toList<JSONObject>().mapNotNull {
                    it.getStringOrNull("direct_download")
                }.firstOrNull()
            }
        }
    }

    override fun isWritable(): Boolean = false

    /**
     * Folders come from a single request and files from numbered chunks. The trash folder is
     * appended only when listing the root.
     */
    override fun listFiles(lister: DirListing) {
        super.listFiles(lister)

        val parent = lister.parentDir
        val params = parent as ServerEntry.ServerParams
        val listingFolder = params.hasParam("trash")
        val parentKey = params.id
        // The trash reply has folders and files at the top level, while folder replies nest them
        // in folder_content.
        val fi = if (listingFolder) "device/get_trash.php" else "folder/get_content.php" + if (parentKey.isNotEmpty()) "?folder_key=$parentKey" else ""

        try {

            // Entries inside the trash, or inside a folder already marked in_trash, get in_trash
            // so that deleteEntry purges them.
            val folderParams = if (isTrashed(lister.parentDir)) mapOf("in_trash" to "") else null

            var jListing = fetchJson(HttpEntry.appendParam(fi, "content_type=folders"))
            jListing = if (listingFolder) jListing else jListing.getJSONObject("folder_content")
            var ja = jListing.getJSONArray("folders")
            for (idx in 0 until ja.length()) {
                val e = ja.get(idx) as JSONObject
                val name = e.getString("name")
                lister.addNamedEntry(ServerParamFolder(this, e.optString("folderkey", ""), 0, folderParams).also { f ->
                    if (e.optInt("folder_count", -1) == 0 && e.optInt("file_count", -1) == 0) {
                        f.setExpandable(false)
                    }
                }, name)
            }

            var chunk = 1
            while(true) {
                // Cancellation is checked only between chunks, so a chunk that has started is
                // finished.
                if (lister.isCancelled) break

                var jListing = fetchJson(HttpEntry.appendParam(fi, "content_type=files") + "&chunk=$chunk")
                jListing = if (listingFolder) jListing else jListing.getJSONObject("folder_content")
                val files = jListing.getJSONArray("files")
                for (idx in 0 until files.length()) {
                    val e = files.get(idx) as JSONObject
                    val name = e.getString("filename")
                    val fileKey = e.getString("quickkey")
                    synchronized(linkCache) {
                        // Listing a file forgets its cached link, so a later read requests a fresh
                        // one.
                        linkCache.remove(fileKey)
                    }
                    val le = createListedFileEntry(lister, name, 0, e.getLong("size"), fileKey, folderParams).also { le ->
                        e.opt("created")?.toString()?.let {
                            setDateFromText(le, it, dateFormat, true)
                            // Server times are in US Central time
                            if (le.time != 0L) {
                                // Subtracting the Central offset moves the time. In winter the
                                // offset is minus six hours, so 12:00 becomes 18:00.
                                val offs = centralTimeZone.getOffset(le.time)
                                le.setTime(le.time - offs)
                            }
                        }
                    }
                    lister.addNamedEntry(le,  name)
                }
                val maxChunk = jListing.optInt("chunk_size", -1)
                // Paging stops when chunk_size is missing or a chunk comes back short. With
                // chunk_size 100 and 250 files, chunks 1 and 2 hold 100 each and chunk 3 holds 50,
                // which ends the loop.
                if (maxChunk == -1 || files.length() < maxChunk) break
                chunk++
            }
        } catch (e: JSONException) {
            // A malformed reply ends the listing with the entries added so far. The trash folder
            // is still appended below.
            e.printStackTrace()
        }

        if (lister.parentDir == this) {
            val t = TrashFolder()
            lister.addNamedEntry(t, lister.app.getString(R.string.folderTrash))
        }
    }

    override val serverInfo: HttpEntry.ServerInfo get() = Companion.serverInfo

    override fun openInputStream(le: ListEntry, mode: Int, offset: Long): InputStream {
        val url = getDownloadLink(le) ?: throw IOException("Can't get download link")
        return openInputStreamFromUri(url, offset)
    }

    override fun openOutputStream(le: ListEntry, fileName: String?, lengthHint: Long, offsetHint: Long?): OutputStream {
        // An empty upload returns an in-memory buffer and contacts no server.
        if (lengthHint == 0L) return GrowBuffer(0)
        val key = getEntryId(le)
        val uri = Uri.parse("https://www.mediafire.com/api/1.5/").buildUpon()
        val filename = fileName ?: le.name2
        // A given file name starts a new upload into the target folder, replacing any file with
        // the same name. Without a name, the existing file's quick_key is sent to
        // upload/update.php.
        if (fileName != null) {
            uri.appendEncodedPath("upload/simple.php").appendQueryParameter("action_on_duplicate", "replace")
            if (key != "") uri.appendQueryParameter("folder_key", key)
        } else {
            uri.appendEncodedPath("upload/update.php")
                .appendQueryParameter("quick_key", key)
        }

        try {
            // Clearing the token makes openConnection log in again before the upload starts.
            tokenResponse = null
            val conn = openConnection("POST", uri.toString()).apply {
                // A read timeout of 0 makes the connection wait with no limit for the server's
                // reply.
                readTimeout = 0
            }
            val headers = HttpEntry.HeaderList().apply {
                // X-Filesize is sent only when the length is known; -1 means unknown.
                if (lengthHint != -1L) addHeader("X-Filesize", lengthHint.toString())
            }

            return object : MultipartUploadStream(conn, "filename", filename, headers,
                    contentLength = -1, "application/octet-stream", false) {
                /**
                 * The JSON reply is checked as well, so an HTTP success whose result is not
                 * Success still fails the upload.
                 */
                override fun checkResponseCode(code: Int) {
                    super.checkResponseCode(code)
                    try {
                        val json = parseResponse(HttpEntry.parseJson(conn))
                        if (json.getString("result") != "Success") {
                            throw IOException(json.optString("message", "Copy failed"))
                        }
                    } catch (e: JSONException) { throw IOException("Upload failed: ${e.messageOrClassName}") }
                }
            }
        } catch (e: FileSystemException) {
            // A FileSystemException raised while opening the connection reaches stream callers as
            // an IOException.
            throw IOException(e.messageOrClassName)
        }
    }

    override fun getServerInfo(le: ListEntry): DirEntry {
        val key = getEntryId(le)
        val jDir = if (le.isSelectable) fetchJson("folder/get_info.php?folder_key=$key").getJSONObject("folder_info")
            else fetchJson("file/get_info.php?quick_key=$key").getJSONObject("file_info")
        // A missing parent_folderkey yields an empty key, which is the root's id.
        val parentKey = jDir.optString("parent_folderkey")
        return ServerParamFolder(this, parentKey)
    }

    override fun decodeIfHtml(str: String, mimeType: String?): String {
        // JSON error bodies are reduced to the message inside response. An empty message or an
        // unparseable body falls back to the base decoding.
        if (mimeType != null && "application/json" in mimeType) {
            try {
                val jr = JSONObject(str).getJSONObject("response")
                val msg = jr.getString("message")
                if (msg.isNotEmpty()) return msg
            } catch (e: JSONException) { e.printStackTrace() }
        }

        return super.decodeIfHtml(str, mimeType)
    }

    companion object {
        /**
         * Provider registration with its icon, label and the constructor used to create instances.
         */
        val serverInfo = HttpEntry.ServerInfo(R.drawable.le_mediafire, "MediaFire", ::MediaFireFileSystem)

        private fun parseResponse(root: JSONObject): JSONObject {
            return try {
                // A missing response envelope or missing result becomes an IOException that wraps
                // the JSONException.
                val response = root.getJSONObject("response")
                if (response.getString("result") == "Error")
                    throw IOException(response.optString("message"))
                response
            } catch (e: JSONException) {
                throw IOException(e)
            }
        }

        fun getInfo() = serverInfo

        /**
         * Pattern for the created field; kk reads hours as 1 to 24.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US)
        private val centralTimeZone = TimeZone.getTimeZone("US/Central")

        private fun isTrashed(le: ListEntry): Boolean {
            val p = le as ServerEntry.ServerParams
            // True for the trash folder itself through trash, and for anything listed inside it
            // through in_trash.
            return p.hasParam("in_trash") || p.hasParam("trash")
        }
    }

}
