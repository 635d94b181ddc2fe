/*
 * Connects a file manager to a cloud drive web API over OAuth and maps its JSON node records onto
 * directory and file entries. Each metadata call goes through apiRequest, which first runs
 * ensureEndpoints to resolve the account's metadata and content base URLs and the root node id,
 * and caches them in instance fields. Listing, creating, moving, renaming and trashing send JSON
 * to the metadata URL. Reads and uploads go to the content URL. Trash membership travels as
 * "trash" and "in_trash" params on entries, so filters and the synthetic trash folder can
 * recognise trashed items.
 */
package com.elnerel.Xplorf.cloud

import android.net.Uri
import com.selrevan.util.messageOrClassName
import com.selrevan.util.jsonArrayOf
import com.selrevan.util.jsonObjectOf
import com.selrevan.util.readAsString
import com.selrevan.util.toList
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.FileSystemException
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem.ChildNames
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.HttpEntry.HeaderList
import com.elnerel.Xplorf.FileSystem.net.HttpEntry.MultipartUploadStream
import com.elnerel.Xplorf.FileSystem.net.HttpEntry.ServerInfo
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.PlainServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerParams
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerParamFolder
import com.elnerel.Xplorf.PaneManager
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import java.io.FileNotFoundException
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
 * Entries are identified by server node ids rather than paths; the root entry's own id is the
 * resolved rootId.
 */
class AmazonDrive private constructor(fs: CloudFileSystem, uri: Uri) : OAuthFileSystem(fs, uri, R.drawable.le_amazon_cloud),
    ServerParams {

    /**
     * Null until ensureEndpoints succeeds; apiRequest appends relative API paths such as
     * "nodes/{id}" to it.
     */
    private var metadataUrl: String? = null
    /**
     * Base for file content reads and uploads; set together with metadataUrl.
     */
    private var contentUrl: String? = null
    /**
     * Empty until ensureEndpoints fetches the node flagged isRoot.
     */
    private var rootId: String = ""

    init {
        applyUri(uri)
    }

    /**
     * A null method is passed through to the connection helper; every GET-style call in this class
     * uses it. A non-null body is written as UTF-8 JSON before the response is parsed.
     */
    private fun apiRequest(method: String?, path: String, body: String? = null): JSONObject {
        ensureEndpoints()
        return parseJson(createAndRunHttpConnection(method, (metadataUrl ?: throw IOException("No metadata url")) + path) {
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                outputStream.use {
                    it.write(body.toByteArray())
                }
            }
        })
    }

    /**
     * Runs the lookup once per instance, under the instance lock, so concurrent first calls
     * resolve the endpoints a single time.
     */
    private fun ensureEndpoints() = synchronized(this) {
        if (metadataUrl == null) {
            try {
                // the endpoint query itself is sent to the default metadata url
                metadataUrl = "https://drive.amazonaws.com/drive/v1/"
                // The nested apiRequest calls ensureEndpoints again on the same thread; the lock
                // is reentrant and metadataUrl is now non-null, so it skips straight to the
                // request. The finally clears the default so that a failed query leaves the
                // instance unresolved and a later call retries.
                val endpoint = try {
                    apiRequest(null, "account/endpoint", null)
                } finally {
                    metadataUrl = null
                }
                endpoint.apply {
                    metadataUrl = getString("metadataUrl")
                    contentUrl = getString("contentUrl")
                    if (metadataUrl == null || contentUrl == null)
                        throw IOException("Failed to get metadata url")
                }
                // Runs after metadataUrl holds the account's own URL, so this request does not
                // recurse into the lookup. It takes the first node the root filter returns.
                rootId = apiRequest(null, "nodes?filters=isRoot:true", null)
                    .getJSONArray("data").getJSONObject(0).getString("id")
            } catch (e: JSONException) {
                throw IOException(e.message)
            }
        }
    }

    override fun isEntryVisible(de: DirEntry): Boolean =
        if (de.isInTrash()) false else super.isEntryVisible(de)

    override fun canCopyTo(le: ListEntry): Boolean =
        if (le.isInTrash()) false else super.canCopyTo(le)

    /**
     * Returns a folder entry for name under parent, creating it when the cached child names lack
     * it. If creation throws for any reason, or the name is already known, it falls back to a
     * name-filtered lookup. Exactly one FOLDER match is accepted, and anything else ends in an
     * IOException.
     */
    override fun findChild(parent: DirEntry, name: String): DirEntry {
        ensureEndpoints()
        val pid = getEntryId(parent)
        if (name !in (parent as ChildNames).childNames) {
            try {
                val newEntry = jsonObjectOf("name" to name, "kind" to "FOLDER")
                newEntry.addParents(pid)

                val r = apiRequest("POST", "nodes", newEntry.toString())
                val id = r.getString("id")
                return ServerParamFolder(this, id)
            } catch (e: Exception) { /* creation failed, look for an existing folder below */ }
        }

        val arr = apiRequest(null, "nodes/$pid/children?filters=name:" + Uri.encode(name), null)
            .optJSONArray("data")
        // Zero matches, several matches or a FILE match all fall through to the final throw.
        if (arr?.length() == 1 && arr.getJSONObject(0).let {
            it.getString("kind") == "FOLDER"
        }) {
            val id = arr.getJSONObject(0).getString("id")
            return ServerParamFolder(this, id, -1L)
        }

        throw IOException("Can't create dir")
    }

    /**
     * Moves the node to the trash instead of removing it; reports true whenever the request does
     * not throw.
     */
    override fun deleteEntry(le: ListEntry): Boolean {
        val id = getEntryId(le)!!
        apiRequest("PUT", "trash/$id", null)
        return true
    }

    /**
     * Error replies typed as JSON carry their text in "message", so that text is shown instead of
     * the raw body. An empty message or unparsable content falls back to the superclass handling.
     */
    override fun decodeIfHtml(content: String, mimeType: String?): String {
        if (mimeType?.let { it.contains("application/json") || it.contains("application/vnd.error+json") } == true) {
            try {
                val err = JSONObject(content).optString("message")
                if (err.isNotEmpty()) return err
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return super.decodeIfHtml(content, mimeType)
    }

    /**
     * Moves and renames in one PATCH by replacing the parents array with just the new parent.
     * Success means the returned parents list is exactly [pid]; a node left with two parents
     * counts as failure.
     */
    override fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean {
        val id = getEntryId(le)
        val pid = getEntryId(newParent)
        val path = "nodes/$id"

        val put = JSONObject().apply {
            addParents(pid)
            if (newName != null)
                put("name", newName)
        }

        val r = apiRequest("PATCH", path, put.toString())
        val parents = r.getJSONArray("parents")
        return parents.length() == 1 && parents.getString(0) == pid
    }

    override fun isWritable(): Boolean = false

    /**
     * The drive root itself is renamed through the superclass, not through the API.
     */
    override fun rename(le: ListEntry, newName: String): Boolean {
        if (le == this)
            return super.rename(le, newName)

        val id = getEntryId(le)
        return (apiRequest("PATCH", "nodes/$id", jsonObjectOf("name" to newName).toString())
            .getString("name") == newName)
    }

    /**
     * Empty until the endpoints have been resolved.
     */
    override val id: String get() = rootId

    /**
     * Returns the new access token first and the new refresh token second.
     */
    override fun refreshAccessToken(refreshToken: String): Pair<String, String> {
        val o = requestToken("refresh_token","refresh_token=$refreshToken")
        return o.getString("access_token") to o.getString("refresh_token")
    }

    override fun listFiles(lister: DirListing) {
        super.listFiles(lister)

        // The synthetic trash folder carries the "trash" param and lists the account trash; any
        // other folder lists its node's children.
        var path = if ((lister.parentDir as ServerParams).hasParam("trash"))
            "trash"
        else
            "nodes/${getEntryId(lister.parentDir)}/children"

        val inTrash = lister.parentDir.isInTrash()
        try {
            var token = ""
            // Children of a trashed folder get "in_trash", so isInTrash stays true for them down
            // the tree.
            val params = if (inTrash) mapOf("in_trash" to "") else null
            // Pages through results: each response's nextToken becomes startToken for the next
            // request. An empty or absent token ends the loop, and so does cancellation, which is
            // checked once per page.
            do {
                val r = apiRequest(null, if (token.isNotEmpty()) path + "?startToken=" + Uri.encode(token) else path, null)
                token = r.optString("nextToken")

                val data = r.getJSONArray("data")
                for (i in 0 until data.length()) {
                    val o = data[i] as JSONObject
                    val status = o.optString("status")
                    // Outside the trash only nodes with status AVAILABLE are shown; inside it
                    // every status passes.
                    if (!(inTrash || status == "AVAILABLE")) continue
                    val id = o.getString("id")
                    val name = o.getString("name")
                    val date = parseDate(o.getString("modifiedDate"), dateFormat, true)
                    val entry = when(o.getString("kind")) {
                        "FOLDER" -> ServerParamFolder(this, id, date, params)
                        "FILE" -> {
                            o.getJSONObject("contentProperties").run {
                                // A file without a size in contentProperties is listed with length
                                // -1.
                                createListedFileEntry(lister, name, date, optLong("size", -1L), id, params)
                            }
                        }
                        else -> continue
                    }
                    lister.addNamedEntry(entry, name)
                }
            } while (token.isNotEmpty() && !lister.isCancelled)

            // Only the root listing gains the trash folder, after all pages are read.
            if (lister.parentDir == this) {
                lister.addNamedEntry(
                    TrashFolder(this, app.getString(R.string.folderTrash)), app.getString(R.string.folderTrash))
            }
        } catch (e: JSONException) {
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * Image entries can ask for a scaled rendition: mode 1 uses the thumbnail width and mode 2
     * uses the layout size hint. For example, a thumbnail width of 256 yields
     * ".../nodes/{id}/content?viewBox=256". Any other mode, or a box of 0, fetches the original.
     */
    override fun openInputStream(le: ListEntry, mode: Int, offset: Long) : InputStream {
        ensureEndpoints()
        val id = getEntryId(le) ?: throw FileNotFoundException(le.fullPath)
        var url = contentUrl + "nodes/" + id + "/content"

        if (le is ImageEntry) {
            val box = when(mode) {
                1 -> PaneManager.getThumbnailMaxWidth()
                2 -> PaneManager.getLayoutSizeHint()
                else -> 0
            }
            if (box != 0)
                url += "?viewBox=$box"
        }

        return openInputStreamFromUri(url, offset)
    }

    /**
     * Takes the last id in the node's parents array as the server entry; with no parents it
     * returns null.
     */
    override fun getServerInfo(le: ListEntry): DirEntry? {
        val path = "nodes/${getEntryId(le)}"
        apiRequest(null, path, null).optJSONArray("parents")?.toList<String>()?.lastOrNull()?.let {
            return PlainServerEntry(this, it)
        }
        return null
    }

    /**
     * Stores the total quota as the length and the used amount in lastModified. A quota of 100
     * with 30 available gives 70.
     */
    override fun invalidateCache() {
        val r = apiRequest(null, "account/quota",null)
        val total = r.optLong("quota")
        setLength(total)
        lastModified = length - r.optLong("available")
    }

    override val serverInfo: ServerInfo
        get() = Helpers.serverInfo

    /**
     * A non-null newName means le is the target directory and newName the file to write inside it;
     * a null newName overwrites le itself. An existing file is replaced with PUT on its content;
     * otherwise a new node is POSTed with its metadata sent as a multipart header.
     */
    override fun openOutputStream(le: ListEntry, newName: String?, length: Long, lastModified: Long?): OutputStream {
        val id = getEntryId(le)
        val name = newName ?: le.name
        ensureEndpoints()
        val url = Uri.parse(contentUrl).buildUpon().appendPath("nodes")
        val headers: HeaderList?
        val method: String

        var cid: String? = null
        if (newName != null) {
            // The server lookup only runs when the cached child names already hold the name; an
            // error there is logged and leads to creating a new node.
            if ((le as? ChildNames)?.run { name in childNames } == true) {
                try {
                    val arr = apiRequest(null, "nodes/${id}/children?filters=name:" + Uri.encode(name), null)
                        .optJSONArray("data")
                    if (arr?.length() == 1) {
                        val o = arr.getJSONObject(0)
                        // A folder with the same name is not overwritten, so cid stays null and a
                        // new file node is created.
                        if (o.getString("kind") == "FILE")
                            cid = o.getString("id")
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        } else
            cid = id

        if (cid != null) {
            method = "PUT"
            headers = null
            url.appendEncodedPath(cid).appendPath("content")
        } else {
            method = "POST"
            url.appendQueryParameter("suppress", "deduplication")
            val newEntry = jsonObjectOf("name" to name, "kind" to "FILE")
            newEntry.addParents(id)

            headers = HeaderList("metadata", newEntry.toString())
        }

        return try {
            MultipartUploadStream(openConnection(method, url.toString()), "content", name, headers)
        } catch (e: FileSystemException) {
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * Has an empty node id and is found through its "trash" param, not by id.
     */
    private class TrashFolder(se: HttpEntry, name: String)
        : ServerParamFolder(se, "", params = mapOf("trash" to "")) {

        /**
         * Sorts one step ahead of ordinary folders, so it keeps its place among the root's
         * children.
         */
        override val sortIndex: Int get() = super.sortIndex - 1

        init {
            setIconRes(R.drawable.le_folder_trash)
            this.name = name
        }
    }

    companion object Helpers {
        val serverInfo = ServerInfo(R.drawable.le_amazon_cloud, "Amazon Cloud Drive", ::AmazonDrive)

        /**
         * Pattern "kk" reads hours in the 1 to 24 range; the timestamp is parsed without any
         * fraction or zone suffix.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Locale.US)

        @Throws(IOException::class)
        fun requestToken(grantType: String, cmd: String): JSONObject {
            val conn = URL("https://api.amazon.com/auth/o2/token")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            val data = "grant_type=" + grantType + "&" +
                    "client_id=YOUR_CLIENT_ID&" +
                    "client_secret=YOUR_CLIENT_SECRET&" +
                    "redirect_uri=" + Uri.encode("https://redirect.example/?app=files") + "&" +
                    cmd
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(data.toByteArray()) }

            val r = conn.responseCode
            if (r != HttpURLConnection.HTTP_OK)
                throw IOException("Invalid response: $r")

            val s = conn.inputStream.use { it.readAsString() }
            return try {
                JSONObject(s)
            } catch (e: JSONException) {
                throw IOException(e.message)
            }
        }


        /**
         * Replaces any existing parents with a single-element array holding id.
         */
        private fun JSONObject.addParents(id: String?) {
            put("parents", jsonArrayOf(id))
        }

        /**
         * Requires the entry to implement ServerParams, otherwise the cast throws; true for the
         * trash folder and for anything listed beneath it.
         */
        private fun ListEntry.isInTrash(): Boolean =
            (this as ServerParams).run { hasParam("in_trash") || hasParam("trash") }

    }
}
