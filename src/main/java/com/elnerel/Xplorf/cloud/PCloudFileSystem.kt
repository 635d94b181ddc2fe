/*
 * Connects to pCloud storage over its JSON web API with an OAuth bearer token. Every request goes
 * through fetchJson, and checkResponse turns a nonzero "result" into an ApiException. Folders and
 * files are addressed by the ids that getEntryId returns, and the root folder's id is "0". The
 * login pane stores the token either bare or as "host:token". openConnection reads the host part
 * of that value and configureConnection reads the token part, so both of them read the same saved
 * value on every request.
 */
package com.elnerel.Xplorf.cloud

import android.net.Uri
import android.os.Build
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getStringOrNull
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.FileSystemException
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.InvalidNameException
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.web.oauth.OAuthPane
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.Pane
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale

class PCloudFileSystem private constructor(a: CloudFileSystem, uri: Uri) : OAuthFileSystem(a, uri, R.drawable.le_pcloud), ServerEntry.ServerParams {
    companion object {
        private val DATE_FORMAT = SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZ", Locale.US)
        val serverInfo: ServerInfo = object : ServerInfo(R.drawable.le_pcloud, "pCloud", {app, uri -> PCloudFileSystem(app, uri)}) {}

        private class ApiException(msg: String, val code: Int) : IOException(msg)
        /**
         * Returns the response unchanged when "result" is 0. Otherwise it throws with the server's
         * "error" text, or with a generic message, so a body of {"result":2004} without an error
         * field yields "Error 2004".
         */
        private fun checkResponse(l: JSONObject): JSONObject {
            val i = l.getInt("result")
            if (i != 0) {
                val s = l.getStringOrNull("error") ?: "Error $i"
                throw ApiException(s, i)
            }
            return l
        }
    }

    override val id: String
        get() = rootId

    private val rootId: String = "0"

    init {
        applyUri(uri)
    }

    private val deviceName = "X-plore @ ${Build.MODEL}"

    override val isAnonymousAllowed get() = true

    /**
     * Sends every request over HTTPS to the host stored with the token and tags it with the device
     * name. A token "eapi.pcloud.com:abc" targets eapi.pcloud.com, while a bare "abc" (or one
     * starting with ':') targets api.pcloud.com.
     */
    override fun openConnection(method: String?, uri: String): HttpURLConnection {
        fun getHost(): String {
            val t = obtainAccessToken()
            val i = t.indexOf(':')
            return if (i > 0) t.substring(0, i) else "api.pcloud.com"
        }

        val u = Uri.parse(uri).buildUpon().scheme("https").encodedAuthority(getHost())
                .appendQueryParameter("device", deviceName)
                .toString()
        return super.openConnection(method, u)
    }

    override fun configureConnection(con: HttpURLConnection) {
        // substringAfter returns the whole string when no colon is present, so bare tokens and
        // "host:token" values both yield just the token.
        con.setRequestProperty("Authorization", "Bearer ${obtainAccessToken().substringAfter(':')}")
    }

    /**
     * Stores the account's used quota in lastModified and the total quota as the length. When the
     * uri has no fragment, it also renames this entry to the account email. JSON errors are only
     * printed, but IOExceptions from fetchJson propagate.
     */
    override fun invalidateCache() {
        try {
            val res = fetchJson("userinfo")
            lastModified = res.getLong("usedquota")
            setLength(res.getLong("quota"))

            if (uri4?.fragment == null)
                res.optString("email")?.let {
                    if (it.isNotEmpty()) rename(this, it)
                }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun isWritable() = false

    /**
     * The HttpEntry is the server root itself, so it maps to "/".
     */
    private fun getRemotePath(m: ListEntry): String {
        return if (m is HttpEntry) "/" else m.path2.prefixBySlash()
    }

    /**
     * filtermeta limits the returned metadata to the listed comma-separated fields.
     */
    private fun requestMetadata(s: String, retFields: String): JSONObject {
        return fetchJson(appendParam(s, "filtermeta=$retFields")).getJSONObject("metadata")
    }

    /**
     * Resolves a child folder by trying to create it. When the API reports code 2004, the folder
     * is looked up by its full path instead, so the call works whether or not the folder already
     * existed. Any other API code becomes an IOException.
     */
    override fun findChild(parent: DirEntry, name: String): DirEntry {
        val obj = try {
            requestMetadata("createfolder?name=${Uri.encode(name)}&folderid=${getEntryId(parent)}", "folderid,modified")
        } catch (e: ApiException) {
            when (e.code) {
                2004 -> { // "Sub-folder exists"
                    val p = BaseFileSystem.joinPath(getRemotePath(parent), name)
                    requestMetadata("listfolder?path=${Uri.encode(p)}", "folderid,modified")
                }
                else -> throw IOException("Unknown error code ${e.code}")
            }
        }

        return ServerParamFolder(this, obj.getString("folderid"),
            parseDate(obj.optString("modified"), DATE_FORMAT, false))
    }

    /**
     * Looks up the parent folder id through stat. Folders are queried by folderid and files by
     * fileid.
     */
    override fun getServerInfo(le: ListEntry): DirEntry {
        val pid = requestMetadata("stat?${if (le.isSelectable) "folderid" else "fileid"}=${getEntryId(le)}", "parentfolderid")
                .getString("parentfolderid")
        return ServerParamFolder(this, pid)
    }

    /**
     * After the base class checks the HTTP status, the upload's JSON body is parsed. A nonzero
     * result or a missing "metadata" array is reported as an IOException.
     */
    private inner class PCloudUploader(private val connection: HttpURLConnection, fileName: String?, fileSize: Long, conn: HttpURLConnection?, fieldName: String, fileName2: String, headers: HeaderList?, len: Long, mime: String, flag: Boolean, i: Int)
        : MultipartUploadStream (conn!!, fieldName, fileName2, headers, len, mime, flag, i) {
        override fun checkResponseCode(i: Int) {
            try {
                super.checkResponseCode(i)
                val resp = parseJson(connection)
                checkResponse(resp)
                resp.getJSONArray("metadata")
            } catch (e: JSONException) {
                throw IOException("Upload failed: ${e.message}")
            }
        }
    }

    /**
     * A size of -1 means the length is unknown, so a different upload stream is used. With a name,
     * the file is uploaded into folder le by id. Without one, it targets the path derived from
     * le's own pathPrefix under le's name. nopartial=1 asks the server not to keep incomplete
     * uploads.
     */
    override fun openOutputStream(le: ListEntry, name: String?, size: Long, lastModified: Long?): OutputStream {
        if (size == -1L)
            return createUploadStream(le, name, lastModified)

        val b = Uri.parse("").buildUpon().appendPath("uploadfile").appendQueryParameter("nopartial", "1")
        if (name != null)
            b.appendQueryParameter("folderid", getEntryId(le))
        else
            b.appendQueryParameter("path", le.pathPrefix.substringAfterLast('/').prefixBySlash())

        val fn = name ?: le.name2
        return try {
            val conn = openConnection("POST", b.toString())
            PCloudUploader(conn, fn, size, conn, "filename", fn, null, size, "application/octet-stream", true, 1)
        } catch (e: FileSystemException) {
            throw IOException(e.message)
        }
    }

    override val serverInfo get() = Companion.serverInfo

    /**
     * getfilelink returns download hosts and a path. The stream opens on the first host, and
     * startAt is passed on so reading can resume mid-file.
     */
    override fun openInputStream(le: ListEntry, flags: Int, startAt: Long): InputStream {
        val links = fetchJson("getfilelink?skipfilename=1&fileid=${getEntryId(le)}")
        val hosts = links.getJSONArray("hosts")
        if (hosts.length() == 0) throw IOException("No hosts")
        return openInputStreamFromUri("https://${hosts[0]}${links.getString("path")}", startAt)
    }

    /**
     * Folders become entries that carry their folderid, and files carry their fileid and size. A
     * JSON error stops the loop, so entries already added stay in the listing.
     */
    override fun listFiles(lister: DirListing) {
        super.listFiles(lister)
        val p = "listfolder?folderid=${getEntryId(lister.parentDir)}"
        try {
            val l = requestMetadata(p, "contents,name,modified,isfolder,folderid,size,fileid").getJSONArray("contents")
            val cnt = l.length()
            repeat(cnt) {i ->
                val obj = l[i] as JSONObject
                val name = obj.getString("name")
                val de = parseDate(obj.optString("modified"), DATE_FORMAT, false)
                val e = when {
                    obj.optBoolean("isfolder") -> ServerParamFolder(this, obj.getString("folderid"), de)
                    else -> createListedFileEntry(lister, name, de, obj.getLong("size"), obj.getString("fileid"))
                }
                lister.addNamedEntry(e, name)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * When the base implementation handles the rename, no API call is made. An empty filter is
     * passed because only the success check matters.
     */
    override fun rename(le: ListEntry, newName: String): Boolean {
        if (super.rename(le, newName)) return true

        requestMetadata("${if (le.isSelectable) "renamefolder?folderid" else "renamefile?fileid"}=${getEntryId(le)}"
                + "&toname=${Uri.encode(newName)}", "")
        return true
    }

    /**
     * Performs the move right away through the rename endpoints with tofolderid, optionally
     * renaming at the same time. API failures throw rather than return false.
     */
    override fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean {
        val s = "${if (le.isSelectable) "renamefolder?folderid" else "renamefile?fileid"}" +
                "=${getEntryId(le)}&tofolderid=${getEntryId(newParent)}"
        requestMetadata(if (newName != null) "${s}&toname=${Uri.encode(newName)}" else s, "")
        return true
    }

    /**
     * Folders are deleted together with all their contents.
     */
    override fun deleteEntry(le: ListEntry): Boolean {
        val ep = getEntryId(le)
        val t = if (le.isSelectable) "deletefolderrecursive?folderid=$ep" else "deletefile?fileid=$ep"
        fetchJson(t)
        return true
    }

    /**
     * ApiException is caught before IOException because it is a subclass. Codes 2094 and 2095
     * clear the stored user info so a new login is required. Other non-IO exceptions are rethrown
     * as IOException carrying their message.
     */
    override fun fetchJson(uri: String) = try {
        super.fetchJson(uri).also(::checkResponse)
    } catch (e: ApiException) {
        throw when (e.code) {
            2094, 2095 -> { // Invalid access_token
                clearUserInfo()
                InvalidNameException()
            }
            else -> e
        }
    } catch (e: FileSystemException) {
        throw e
    } catch (e: IOException) {
        throw e
    } catch (e: Exception) {
        throw IOException(e.messageOrClassName)
    }

    class PCloudLoginPane(p: Pane, server: PCloudFileSystem) : OAuthPane<PCloudFileSystem>(p, server, "http://www.redirect.example") {
        /**
         * Returns the text after the first '=' of the first item containing "s=". For example,
         * "access_token=abc" yields "abc".
         */
        private fun List<String>.findParam(s: String) = firstOrNull {
            it.contains("$s=")
        }?.substringAfter('=')

        /**
         * response_type=token makes pCloud return the token in the redirect URL fragment, which
         * onRedirect parses.
         */
        override fun loadLoginPage() {
            webView.settings.domStorageEnabled = true
            webView.settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36"
            webView.loadUrl("https://my.pcloud.com/oauth2/authorize?response_type=token&client_id=YOUR_PCLOUD_CLIENT_ID" +
                    "&redirect_uri=${Uri.encode(redirectUri)}")
        }

        /**
         * For a fragment like "#access_token=abc&hostname=eapi.pcloud.com", "eapi.pcloud.com:abc"
         * is saved. An empty hostname or api.pcloud.com saves just "abc", which openConnection
         * treats as the default host. The pane closes before the server is refreshed with the new
         * token.
         */
        override fun onRedirect(url: String) {
            val args = url.substringAfter('#').split('&')
            val accessToken = args.findParam("access_token")
            if (accessToken != null) {
                val host = args.findParam("hostname")?.let {
                    if (it.isEmpty() || it == "api.pcloud.com") null else it
                }
                if (host != null)
                    server.saveTokens("$host:$accessToken", null)
                else
                    server.saveTokens(accessToken, null)
                close()
                server.refresh(pane, false)
            } else
                showError("Failed to log in")
        }
    }
}
