/*
 * Connects the app's file browser to the Box cloud storage REST API and authenticates with OAuth.
 * Each operation becomes a JSON request through apiRequest. Entries are addressed by the server
 * IDs that getEntryId returns. The first path segment, "files" or "folders", depends on whether
 * the entry is MimeTyped. Tokens come from requestToken: LoginPane calls it after the browser
 * redirect delivers an authorization code, and refreshAccessToken calls it later. invalidateCache
 * stores maxUploadSize, which openOutputStream checks, so uploads are only size-limited after
 * invalidateCache has run.
 */
package com.elnerel.Xplorf.cloud

import android.net.Uri
import com.selrevan.util.createAsyncTask
import com.selrevan.util.messageOrClassName
import com.selrevan.util.jsonObjectOf
import com.selrevan.util.getStringOrNull
import com.selrevan.util.readAsString
import com.selrevan.util.writeAndClose
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.web.oauth.OAuthPane
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MimeTyped
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.HttpServer
import com.elnerel.Xplorf.utils.MediaUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The constructor is private, so instances are built through serverInfo's constructor reference;
 * the code of that same serverInfo is passed to the OAuth base class.
 */
class BoxFileSystem private constructor (fs: CloudFileSystem, uri: Uri)
    : OAuthFileSystem(fs, uri, Companion.serverInfo.code), ServerEntry.ServerParams {

    companion object {
        /**
         * Parses the modified_at timestamps in listings; the ZZZZZ pattern accepts offsets written
         * with a colon, such as +02:00.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssZZZZZ", Locale.US)
        internal val serverInfo: HttpEntry.ServerInfo = object : HttpEntry.ServerInfo(R.drawable.le_box_net, "Box.net", ::BoxFileSystem) {
            override val shortName = "Box"
        }

        /**
         * The API expects the parent as a nested object, {"parent":{"id":123}}. The id is sent as
         * a number, so a non-numeric id throws NumberFormatException.
         */
        private fun JSONObject.putParentId(parentId: String) {
            put("parent", jsonObjectOf("id" to parentId.toLong()))
        }

        /**
         * Any entry implementing MimeTyped is treated as a file and every other entry as a folder.
         * The result starts API paths such as "files/123".
         */
        private fun ListEntry.typePathOf() = if (this is MimeTyped) "files" else "folders"

        /**
         * POSTs a form-encoded token request made of the grant type, the client credentials and
         * the extra parameters in cmd, for example "refresh_token=abc". Values in cmd are sent
         * without URL encoding.
         */
        fun requestToken(grantType: String, cmd: String): JSONObject {
            val u = URL("https://www.box.com/api/oauth2/token")
            val c = u.openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.writeAndClose("grant_type=$grantType" +
                    "&client_id=YOUR_BOX_CLIENT_ID" +
                    "&client_secret=YOUR_BOX_CLIENT_SECRET&$cmd")

            if (c.responseCode != 200) {
                // A missing error stream, or a body without error_description, falls back to the
                // status code in the message; a body that is not JSON throws JSONException instead
                // of IOException.
                val errDesc = c.errorStream?.readAsString()?.let { json ->
                    JSONObject(json).getStringOrNull("error_description")
                }
                if (errDesc == null) throw IOException("Invalid response: ${c.responseCode}")
                throw IOException(errDesc)
            }
            val s = c.inputStream.readAsString()
            return JSONObject(s)
        }
    }

    /**
     * The root folder's ID is "0", and the id property returns it for this file system.
     */
    private val rootId = "0"

    /**
     * Zero means the limit is unknown, and openOutputStream skips the size check until
     * invalidateCache stores a positive value.
     */
    private var maxUploadSize = 0L

    init {
        applyUri(uri)
    }

    override val serverInfo: HttpEntry.ServerInfo
        get() = Companion.serverInfo

    /**
     * A name counts as hidden whenever a search in dir returns exactly one match; any search
     * failure gives false.
     */
    override fun isHiddenName(dir: DirEntry, name: String) = searchEntry(dir, name, null, null) != null

    /**
     * The path is appended to the 2.0 API base, and a body, when given, is sent as UTF-8 JSON. An
     * empty reply, as DELETE returns, gives null, and a reply that is not JSON becomes an
     * IOException.
     */
    private fun apiRequest(method: String?, path: String, body: String? = null): JSONObject? {
        val c = createAndRunHttpConnection(method, "https://api.box.com/2.0/$path") {
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                outputStream.writeAndClose(body)
            }
        }
        val resp = readResponseText(c)
        if (resp.isEmpty()) return null

        return try {
            JSONObject(resp)
        } catch (e: JSONException) {
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * Creates the folder with POST folders. On HTTP 409 it searches for an existing folder of that
     * name and returns it. Any other HttpException, an empty reply or a failed search ends in
     * "Can't create dir".
     */
    override fun findChild(parent: DirEntry, name: String): DirEntry {
        val parentId = getEntryId(parent) ?: throw IOException("Invalid parent")
        try {
            val rq = apiRequest("POST", "folders", jsonObjectOf("name" to name).apply {
                putParentId(parentId)
            }.toString())
            if (rq != null) {
                val id = rq.getString("id")
                return ServerEntry.ServerParamFolder(this, id)
            }
        } catch (e: HttpServer.HttpException) {
            // folder already exists, look up its id
            if (e.code == HttpURLConnection.HTTP_CONFLICT) {
                searchEntry(parent, name, "folder", "id")?.let {
                    return ServerEntry.ServerParamFolder(this, it.getString("id"))
                }
            }
        }
        throw IOException("Can't create dir")
    }

    override val id: String
        get() = rootId

    /**
     * Folders are deleted with recursive=true, so folders that still hold items are removed too.
     * The method always returns true because failures surface as exceptions from apiRequest.
     */
    override fun deleteEntry(le: ListEntry): Boolean {
        val id = getEntryId(le)
        val path = le.typePathOf() + '/' + id
        apiRequest("DELETE", if (le is DirEntry) "$path?recursive=true" else path)
        return true
    }

    override fun isEntryVisible(de: DirEntry): Boolean = true

    /**
     * Reads the account record. The account name renames the root only when uri4 has no fragment.
     * space_amount is stored as the length and space_used in lastModified.
     */
    override fun invalidateCache() {
        apiRequest(null, "users/me")?.let { jo ->
            if (uri4?.fragment == null) {
                jo.optString("name").takeIf { it.isNotEmpty() }?.let { rename(this, it)  }
            }
            setLength(jo.optLong("space_amount"))
            lastModified = jo.optLong("space_used")
            maxUploadSize = jo.optLong("max_upload_size")
        }
    }

    override fun isWritable(): Boolean = false

    /**
     * Moves the entry, and renames it when newName is given, by PUTting a new parent. It returns
     * false without sending a request if the target has no ID; otherwise success means the reply's
     * parent id equals the requested one.
     */
    override fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean {
        val entryId = getEntryId(le)
        val newParentId = getEntryId(newParent) ?: return false
        val path = le.typePathOf()
        val jo = JSONObject().apply {
            putParentId(newParentId)
            if (newName != null) put("name", newName)
        }
        val resp = apiRequest("PUT", "$path/$entryId", jo.toString()) ?: throw IOException()
        return resp.getJSONObject("parent").getString("id") == newParentId
    }

    /**
     * Renaming the root goes to the base class. Any other entry is renamed with PUT, and the
     * result is checked against the name in the reply.
     */
    override fun rename(le: ListEntry, newName: String): Boolean {
        if (le == this) return super.rename(le, newName)
        val rsp = apiRequest("PUT",
                le.typePathOf() + '/' + getEntryId(le),
                jsonObjectOf("name" to newName).toString()) ?: throw IOException()
        return rsp.getString("name") == newName
    }

    /**
     * Pages through the folder's items 1000 at a time, asking only for name, modified_at and size.
     * Cancellation is checked before each page is fetched.
     */
    override fun listFiles(lister: BaseFileSystem.DirListing) {
        super.listFiles(lister)
        val id = getEntryId(lister.parentDir)

        try {
            var offset = 0
            // Int.MAX_VALUE marks the total as not yet known, so the loop always fetches at least
            // one page.
            var totalCount = Int.MAX_VALUE
            val path = "folders/$id/items?fields=name,modified_at,size&limit=1000&offset="
            while (offset < totalCount) {
                if (lister.isCancelled) return
                val jo = apiRequest(null, path + offset) ?: throw IOException()

                // total_count is read from the first page only. offset grows by the number of
                // entries received, so a total of 2300 gives requests at offsets 0, 1000 and 2000.
                if (totalCount == Int.MAX_VALUE) totalCount = jo.getInt("total_count")

                val entries = jo.getJSONArray("entries")

                val count = entries.length()
                offset += count

                for (i in 0 until count) {
                    val e = entries.getJSONObject(i)
                    val typ = e.getString("type")
                    val itemId = e.getString("id")
                    val name = e.getString("name")
                    val date = parseDate(e.getString("modified_at"), dateFormat, false)
                    // Items whose type is neither "file" nor "folder" are skipped.
                    val le = when (typ) {
                        "file" -> createListedFileEntry(lister, name, date, e.getLong("size"), itemId)
                        "folder" -> ServerEntry.ServerParamFolder(this, itemId, date)
                        else -> null
                    }
                    if (le != null) lister.addNamedEntry(le, name)
                }
            }
        } catch (e: JSONException) {
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * Only entries that carry a server ID can be opened. The file's content URL is read from
     * offset through the base class.
     */
    override fun openInputStream(le: ListEntry, mode: Int, offset: Long): InputStream {
        if (le !is ServerEntry.ServerParams)
            throw FileNotFoundException(le.fullPath)
        val path = "https://api.box.com/2.0/files/" + le.id + "/content"
        try {
            return openInputStreamFromUri(path, offset)
        } catch (e: BaseFileSystem.InvalidNameException) {
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * Requests only the parent field and wraps the parent's id as a folder entry; an empty reply
     * gives null.
     */
    override fun getServerInfo(le: ListEntry): DirEntry? {
        val jo = apiRequest(null, le.typePathOf() + '/' + getEntryId(le) + "?fields=parent")
        if (jo != null) {
            val parentId = jo.getJSONObject("parent").getString("id")
            return ServerEntry.ServerParamFolder(this, parentId)
        }
        return null
    }

    /**
     * le is the target folder when displayName is given and the file itself when it is not. In the
     * second case its id goes straight into the URL, giving files/{id}/content.
     */
    override fun openOutputStream(le: ListEntry, displayName: String?, size: Long, date: Long?): OutputStream {
        val mu = maxUploadSize
        // With a 250 MB limit, for example, a 300 MB file is rejected before any network request.
        if (mu >= 1 && size > mu) throw IOException("File too big, file size limit is ${MediaUtils.formatFileSize(app, maxUploadSize)}")
        val parentId = getEntryId(le) ?: throw IOException("Invalid parent")
        val name = displayName ?: le.name
        val params = HttpEntry.HeaderList()
        val path = Uri.parse("https://upload.box.com/api/2.0").buildUpon().apply {
            appendPath("files")
            if (displayName != null) {
                // If the folder already lists a file with this name, the folder is listed again to
                // find that file's ID. The ID is appended to the path, so the upload targets that
                // existing file. A failed lookup is only printed, and the URL then carries no file
                // ID.
                if (le is CloudFileSystem.ChildNames && le.childNames.contains(name)) {
                    // File exists so we need to specify file ID, not parent directory ID
                    try {
                        val oldLe = BaseFileSystem.DirListing(le as DirEntry).let {
                            listFiles(it)
                            it.entries.find { child ->
                                child !is DirEntry && child.name == name
                            }?.let { getEntryId(it) }
                        }
                        if (oldLe != null) appendEncodedPath(oldLe)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // When a display name is given, parent_id is always added to params, whether or
                // not an existing file ID was found.
                params.addHeader("parent_id", parentId)
            } else {
                appendEncodedPath(parentId)
            }
            appendPath("content")

        }.build().toString()

        // The connection is opened as a POST, and the returned stream sends the upload as the
        // multipart field "file" under the chosen name.
        return try {
            val c = openConnection("POST", path)
            MultipartUploadStream(c, "file", name, params)
        } catch (e: BaseFileSystem.FileSystemException) {
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * For JSON error bodies, the "message" field is returned as readable text. When the body is
     * not JSON, or has no message, the base class decides.
     */
    override fun decodeIfHtml(content: String, mime: String?): String {
        if (mime?.contains("application/json") == true) try {
            JSONObject(content).optString("message").takeIf { it.isNotEmpty() }?.also { return it }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return super.decodeIfHtml(content, mime)
    }

    /**
     * Searches dir for name among non-trashed items, asking for at most one result. It returns
     * that entry only when exactly one came back, and null on any exception, so callers see errors
     * and misses alike. name is URL-encoded, but type and fields are appended as given.
     */
    private fun searchEntry(dir: DirEntry, name: String, type: String?, fields: String?): JSONObject? {
        val id = getEntryId(dir)
        try {
            var path = "search?ancestor_folder_ids=$id&content_types=name" +
                    "&limit=1&trash_content=non_trashed_only" +
                    "&query=" + Uri.encode(name)
            if (type != null) path += "&type=$type"
            if (fields != null) path += "&fields=$fields"
            apiRequest(null, path)?.let { jo ->
                jo.optJSONArray("entries")?.let {
                    if (it.length() == 1) return it.getJSONObject(0)
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Both tokens must be present in the reply, or getString throws JSONException. The new refresh
     * token replaces the old one.
     */
    override fun refreshAccessToken(refreshToken: String): Pair<String, String?> {
        val jo = requestToken("refresh_token", "refresh_token=$refreshToken")
        val accessToken = jo.getString("access_token")
        val newRefreshToken = jo.getString("refresh_token")
        return accessToken to newRefreshToken
    }

    /**
     * Shows the authorization page in a web view and, after the redirect, exchanges the returned
     * code for tokens on a background task.
     */
    class LoginPane(p: Pane, server: BoxFileSystem) : OAuthPane<BoxFileSystem>(p, server,
        "https://redirect.example/") {
        override fun loadLoginPage() {
            webView.loadUrl("https://account.box.com/api/oauth2/authorize" +
                    "?response_type=code" +
                    "&client_id=YOUR_BOX_CLIENT_ID")
        }

        override fun onRedirect(url: String) {
            val uri = Uri.parse(url) ?: return
            val code = uri.getQueryParameter("code")
            // A redirect without a code shows error_description, or else error.
            if (code == null) {
                showError(uri.getQueryParameter("error_description") ?: uri.getQueryParameter("error"))
            } else {
                task = createAsyncTask({
                    val res = try {
                        // Only IOException is caught, and its message becomes the String result
                        // handled below.
                        requestToken("authorization_code", "code=$code")
                    } catch (e: IOException) {
                        e.messageOrClassName
                    }
                    res
                }) { result: Any ->
                    var err = (result as? String)
                    if (result is JSONObject) {
                        val accessToken = result.optString("access_token")
                        if (accessToken.isNotEmpty()) {
                            server.saveTokens(accessToken, result.optString("refresh_token"))
                            close()
                            server.refresh(pane, false)
                            return@createAsyncTask
                        }
                        err = result.optString("error_description")
                            .ifEmpty { result.optString("error", "Auth failed") }
                    }
                    showError(err)
                }
            }
        }
    }

}
