/*
 * Exposes a Google Drive account as a browsable entry of the app's cloud file system, using the
 * Drive v3 REST API over HttpURLConnection with an OAuth token obtained through AccountManager.
 * ensureAuthToken must run before any request so that configureConnection can attach the bearer
 * token, and executeRequest retries once with a fresh token when the connection reports an auth
 * failure. Each entry keeps its Drive state in string params such as trash, shared-drive markers,
 * capability bits, thumbnail link and export format. listFiles copies the parent's params into the
 * children it lists, so later calls know whether to add supportsAllDrives or to treat an entry as
 * trashed. Uploads go through UploadStream, which streams a multipart/related body: a JSON
 * metadata part, then the file bytes.
 */
package com.elnerel.Xplorf.cloud

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountsException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ralrevel.MimeTypes
import com.selrevan.util.getApplicationMime
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.messageOrClassName
import com.selrevan.util.hasFlag
import com.selrevan.util.jsonArrayOf
import com.selrevan.util.jsonObjectOf
import com.selrevan.util.openConnection
import com.selrevan.util.getStringOrNull
import com.selrevan.util.readAsString
import com.selrevan.util.toList
import com.selrevan.util.writeAndClose
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.InvalidNameException
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem.ChildNames
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.HttpEntry.ServerInfo
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerDirectory
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerParams
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerFile
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerParamFolder
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerLinkEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerPlaceholder
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerSpecialEntry
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.PaneItemHolder
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.random.Random
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the factory reference in serverInfo;
 * init names the entry and then lets applyUri pick the account from the uri's user info.
 */
class GoogleDriveFileSystem private constructor(fs: CloudFileSystem, uri: Uri?) : HttpEntry(fs, R.drawable.le_google_drive), ServerParams {
    /**
     * "root" is the alias the Drive API accepts for the user's My Drive folder. It serves both as
     * this entry's id and in the root listing query.
     */
    private val rootId: String = "root"
    /**
     * Stays null until applyUri sees user info. While it is null, entries are neither visible nor
     * accessible, and ensureAuthToken only sets a status text.
     */
    private var account: AuthAccount? = null
    private val userAgent = "${app.userAgent} (gzip)"
    /**
     * Set by fetchAuthToken when AccountManager answers with a consent screen instead of a token.
     * launchPendingIntent consumes it once.
     */
    private var pendingIntent: Intent? = null

    init {
        name = "Google Drive"
        applyUri(uri)
    }

    /**
     * The account type makes AccountManager look up a Google account by this name. token caches
     * the last token until invalidateAuthToken clears it.
     */
    private class AuthAccount(name: String) : Account(name, "com.google") {
        var token: String? = null
    }

    /**
     * Shows the Drive description as the subtitle whenever the caller supplies none.
     */
    private class FolderEntry(se: HttpEntry, id: String, map: Map<String, String>, private val description: String?, lastModified: Long)
        : ServerParamFolder(se, id, lastModified, map) {

        override fun setSubtitle(vh: PaneItemHolder, sequence: CharSequence?) {
            super.setSubtitle(vh, sequence ?: description)
        }
    }

    /**
     * A virtual folder with an empty id; only its TAG_TRASH param makes buildParentQuery list
     * trashed items. The three virtual folders offset the inherited sort index by 1, 2 and 3,
     * which keeps them in a fixed order relative to each other.
     */
    private class TrashFolder(se: HttpEntry, name: String) : ServerParamFolder(se, "", params = mapOf(TAG_TRASH to "")) {
        /**
         * Read from super once during construction; the getter below returns this stored value
         * instead of the inherited one.
         */
        private val sortOrder = super.sortIndex - 1

        init {
            setIconRes(R.drawable.le_folder_trash)
            this.name = name
        }

        override val sortIndex: Int get() = sortOrder
    }

    /**
     * A virtual folder whose TAG_SHARED_WITH_ME param turns its listing into a sharedWithMe=true
     * query.
     */
    private class SharedWithMeFolder(se: HttpEntry, name: String) : ServerParamFolder(se, "", params = mapOf(TAG_SHARED_WITH_ME to "")) {
        private val sortOrder = super.sortIndex - 2

        init {
            setIconRes(R.drawable.le_folder_public)
            this.name = name
        }

        override val sortIndex: Int get() = sortOrder
    }

    /**
     * A virtual folder whose TAG_SHARED_DRIVES param makes listFiles call the drives endpoint
     * instead of files.
     */
    private class SharedDrivesFolder(se: HttpEntry, name: String) : ServerParamFolder(se, "", params = mapOf(TAG_SHARED_DRIVES to "")) {
        private val sortOrder = super.sortIndex - 3

        init {
            setIconRes(R.drawable.le_folder_user)
            this.name = name
        }

        override val sortIndex: Int get() = sortOrder
    }

    override val isLoginRequired get() = true

    /**
     * Throws InvalidNameException when no token is cached. executeRequest catches that exception
     * type to refresh the token and retry.
     */
    override fun configureConnection(con: HttpURLConnection) {
        con.setRequestProperty("Authorization", "Bearer ${account?.token ?: throw InvalidNameException()}")
        con.setRequestProperty("User-Agent", userAgent)
    }

    override fun isEntryVisible(de: DirEntry): Boolean = account != null && !de.isTrashed && isEntryAccessible(de)
    /**
     * Refuses the three virtual folders and any drive whose caps include CAP_READ_ONLY, set when
     * the drive lacks canAddChildren. Because listFiles passes TAG_CAPS down, folders inside such
     * a drive are refused as well.
     */
    override fun isEntryAccessible(de: DirEntry): Boolean {
        if (account == null) return false
        if (de !is ServerParams) return false
        if (de.hasParam(TAG_TRASH) || de.hasParam(TAG_SHARED_DRIVES) || de.hasParam(TAG_SHARED_WITH_ME)
            || de.getIntParam(TAG_CAPS).hasFlag(CAP_READ_ONLY)) return false

        return true
    }

    /**
     * Refuses the account root itself, the Trash and Shared-drives folders, the root of each
     * shared drive, and anything carrying CAP_NO_TRASH_CHILDREN, whether its own or inherited from
     * its drive.
     */
    override fun canCopyTo(le: ListEntry): Boolean {
        if (le == this) return false
        if (le !is ServerParams) return false
        if (le.hasParam(TAG_TRASH) || le.hasParam(TAG_SHARED_DRIVES) || le.hasParam(TAG_SHARED_DRIVE)
            || le.getIntParam(TAG_CAPS).hasFlag(CAP_NO_TRASH_CHILDREN)) return false
        return true
    }

    /**
     * Refuses entries under a drive without rename permission before deferring to the base rules.
     */
    override fun canLinkTo(le: ListEntry): Boolean {
        if (le !is ServerParams) return false
        if (le.getIntParam(TAG_CAPS).hasFlag(CAP_NO_RENAME)) return false
        return super.canLinkTo(le)
    }

    /**
     * Costs one Drive query per call. It returns true when a non-trashed child of that name
     * already exists.
     */
    override fun isHiddenName(dir: DirEntry, name: String): Boolean = findChildId(dir, name) != null
    /**
     * Returns the existing folder when one is found, otherwise creates a new one. A child of a
     * shared drive's root is inside the shared drives rather than being a drive root itself, so
     * TAG_SHARED_DRIVE is swapped for TAG_IN_SHARED_DRIVES, the same mapping listFiles applies.
     */
    override fun findChild(parent: DirEntry, name: String): DirEntry {
        val params = (parent as ServerParams).params?.toMutableMap() ?: HashMap()
        if (params.remove(TAG_SHARED_DRIVE) != null) params[TAG_IN_SHARED_DRIVES] = ""

        // Reusing an existing id avoids creating a second folder with the same name, which Drive
        // would allow.
        findChildId(parent, name)?.let { return ServerParamFolder(this, it, params = params) }

        val parentId = getEntryId(parent)
        // fields=id trims the reply to the new id. supportsAllDrives is needed for items that live
        // in a shared drive.
        val request = appendParam("files", "fields=id")
        val postQuery = if (parent.isInSharedDrive) appendParam(request, "supportsAllDrives=true") else request
        val json = sendApiRequest(postQuery = postQuery, method = "POST", body = jsonObjectOf(
            "name" to name,
            (stringDecoder as (String) -> String)("J0LS9kdmytWfislFBlbSKw") to "application/vnd.google-apps.folder",
            "parents" to jsonArrayOf(parentId)
        ))
        val id = json.getString("id")
        // Uses the local clock because the reply was limited to the id.
        return ServerParamFolder(this, id, System.currentTimeMillis(), params)
    }

    /**
     * An entry already in the trash (TAG_TRASH or TAG_IN_TRASH) is deleted permanently. Any other
     * entry is PATCHed with a one-field boolean body set to true. Either way it returns true,
     * because failures surface as exceptions.
     */
    override fun deleteEntry(le: ListEntry): Boolean {
        val file = "files/${getEntryId(le)}"
        if (le.isTrashed) {
            // The DELETE reply carries no JSON, so the connection is run directly instead of going
            // through sendApiRequest.
            createAndRunHttpConnection("DELETE", "$GDRIVE_API_URL$file")
        } else {
            val postQuery = appendParam(file, "fields=id")
            sendApiRequest(
                postQuery = if (le.isInSharedDrive) appendParam(postQuery, "supportsAllDrives=true") else postQuery,
                method = "PATCH",
                body = jsonObjectOf((stringDecoder as (String) -> String)("u2b8mW3iWDc2NOW9lNiWeA") to true)
            )
        }
        return true
    }

    override val serverInfo: ServerInfo
        get() = Companion.serverInfo

    /**
     * A null fileName means le is the file being overwritten, so its own id is the update target.
     * Otherwise the folder is searched for a child of that name. For example, writing "a.txt" into
     * a folder that already has one PATCHes upload/drive/v3/files/<id>. If there is no such child,
     * a POST creates the file with a name and parent list.
     */
    override fun openOutputStream(le: ListEntry, fileName: String?, fileSize: Long, lastModified: Long?): OutputStream {
        if (le.isTrashed) throw IOException("Can't write in Trash")

        val parentId = getEntryId(le) ?: throw IOException("No file id")
        val updateId = if (fileName == null) parentId else findChildId(le, fileName)

        // The upload endpoint differs from GDRIVE_API_URL. The requested fields id, name and
        // modifiedTime are exactly what UploadStream.close reads back.
        val uri = Uri.parse("https://www.googleapis.com/upload/drive/v3/files").buildUpon().run {
            appendQueryParameter("uploadType", "multipart")
            updateId?.let { appendPath(it) }
            if (le.isInSharedDrive) appendQueryParameter("supportsAllDrives", "true")
            appendQueryParameter("fields", "id,name,modifiedTime")
            build()
        }
        val con = uri.openConnection()

        // configureConnection throws when no token is cached, so the token is fetched first. Auth
        // failures are turned into IOException for stream callers.
        try {
            ensureAuthToken()
            configureConnection(con)
        } catch (e: InvalidNameException) {
            throw IOException(e.messageOrClassName)
        }

        val fileJson = JSONObject()
        if (updateId == null) {
            // Holds by construction: when fileName is null, updateId is parentId, which cannot be
            // null at this point.
            check (fileName != null)
            con.requestMethod = "POST"
            fileJson.put("name", fileName)
            fileJson.put((stringDecoder as (String) -> String)("QQjJnjDYfOOCHp3fone+Dg"), jsonArrayOf(parentId))
        } else {
            con.requestMethod = "PATCH"
        }
        // Sends the caller's timestamp, formatted as UTC, so the uploaded file keeps its original
        // modification time.
        lastModified?.let { dt ->
            fileJson.put("modifiedTime", formatDate(dt, UTC_DATE_FORMAT, true))
        }
        val name = fileName ?: le.name2
        val ext = fileExtensionLowerCase(name)
        // The MIME type comes from the target name's extension, falling back to getApplicationMime
        // for extensions MimeTypes does not know.
        val mime = MimeTypes.INSTANCE.mimeForExtension(ext) ?: getApplicationMime(ext)

        return UploadStream(con, fileJson.toString(), mime,
            if (fileName != null) le.childPath(fileName) else le.path2,
            if (fileName != null) le as? DirEntry else le.parent)
    }

    /**
     * A Drive error reply looks like {"error":{"message":...}}, and the message alone is returned.
     * A parse failure or empty message falls back to the base decoding.
     */
    override fun decodeIfHtml(data: String, contentType: String?): String {
        if (contentType != null && contentType.startsWith("application/json")) {
            try {
                val detail = JSONObject(data)
                        .getJSONObject("error").optString("message")
                if (detail.isNotEmpty()) return detail
            } catch (e: JSONException) { e.printStackTrace() }
        }

        return super.decodeIfHtml(data, contentType)
    }

    /**
     * Only bulk writes are supported. The header text, made of preamble, metadata part and
     * media-part header, is held back until the first write or close. Setting trailer to null
     * marks the stream as finished, which makes close idempotent.
     */
    private inner class UploadStream(private val con: HttpURLConnection, metaData: String, mimeType: String,
                                     private val parentPath: String, private val de: DirEntry?) : OutputStream(), BaseFileSystem.NewEntryStream {
        private val output: OutputStream
        private var trailer: String?
        private var fileJson: String?
        private var createdFile: FileEntry? = null

        /**
         * Turns an HTML error body into plain text. It falls back to a generic message such as
         * "HTTP ERROR: 403" when no body can be read.
         */
        private fun readErrorBody(con: HttpURLConnection, responseCode: Int): String {
            var s: String? = null
            try {
                s = con.errorStream?.readAsString()
                val ct = con.getHeaderField("Content-Type")
                if (ct != null && ct.startsWith("text/html") && !s.isNullOrEmpty()) s = Html.fromHtml(s).toString()
            } catch (e: IOException) {
            }
            return s ?: ("HTTP ERROR" + if (responseCode != 0) ": $responseCode" else "")
        }

        /**
         * Writes the pending header at most once, since fileJson is cleared after use.
         */
        private fun flushHeader() {
            val h = fileJson ?: return
            output.write(h.toByteArray())
            fileJson = null
        }

        init {
            con.doOutput = true
            // Chunked streaming means the size need not be known and the body is not buffered in
            // memory; chunks are 16 KiB.
            con.setChunkedStreamingMode(16 * 1024)
            val boundary = generateBoundary()

            con.setRequestProperty("Content-Type", "multipart/related; charset=UTF-8; boundary=$boundary")

            val sb = StringBuilder()
            // Text before the first boundary is a multipart preamble, which receivers ignore.
            sb.append("Media multipart posting\r\n\r\n")
            sb.writePart(boundary, "application/json; charset=UTF-8")
            sb.append(metaData).append("\r\n")
            sb.writePart(boundary, mimeType)
            fileJson = sb.toString()
            trailer = "\r\n--$boundary--\r\n"
            // Getting the output stream sends the request headers, so every request property must
            // be set before this line.
            output = con.outputStream
        }

        private fun StringBuilder.writePart(boundary: String, mime: String?) {
            append("--").append(boundary).append("\r\n")
            if (mime != null) append("Content-Type").append(": ").append(mime).append("\r\n")
            append("\r\n")
        }

        fun unsupportedWrite(b: Int): Nothing = error("not supported")

        override fun write(b: Int) { unsupportedWrite(b) }
        /**
         * flushHeader runs first so the metadata part always precedes the file bytes.
         */
        override fun write(b: ByteArray, offset: Int, len: Int) {
            flushHeader()
            output.write(b, offset, len)
        }
        /**
         * A second call returns at once. The steps run in this order: header (still pending for an
         * empty file), flush, trailer, close the body, then read the response. Only 200 (update)
         * and 201 (create) count as success.
         */
        override fun close() {
            val t = trailer ?: return

            flushHeader()
            flush()
            output.write(t.toByteArray())
            trailer = null
            output.close()

            val responseCode = con.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_CREATED)
                throw IOException("Upload error code: " + readErrorBody(con, responseCode))
            val json = parseJson(con)

            // Registers the returned file under the joined path and adds its name to the parent's
            // cached child names. It also sets cached so that the next listFiles refreshes the
            // storage quota.
            val time = json.getModifiedTime()
            val fileName = json.getString("name")
            val f = ServerFile(this@GoogleDriveFileSystem, json.getString("id"))
            fileSystem.initFileEntry(f, BaseFileSystem.joinPath(parentPath, fileName), time, de)
            createdFile = f
            (de as? ChildNames)?.childNames?.add(fileName)
            cached = true
        }

        /**
         * Closing first completes the upload. FileNotFoundException follows when no entry was
         * recorded, for example after an earlier close failed.
         */
        override fun toEntry(): FileEntry {
            close()
            return createdFile ?: throw FileNotFoundException()
        }
    }

    /**
     * Performs the move itself and returns false only when the target name is taken. Current
     * parents are read first, then one PATCH moves the file. For example, parents [A,B] moving to
     * C gives removeParents=A,B&addParents=C. Trashed entries are untrashed and renamed in the
     * same request.
     */
    override fun canMoveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean {
        if (hasChild(newParent, newName ?: le.name2)) return false
        val id = getEntryId(le)
        val parents = apiGet(appendParam("files/$id", "fields=parents")).getJSONArray("parents").toList<String>()
        val postQuery = appendParam("files/$id", "fields=id")
        val newParentId = getEntryId(newParent)
        var postQuery2 = appendParam(
            if (parents.isNotEmpty()) appendParam(postQuery, "removeParents=" + parents.joinToString(",")) else postQuery,
            "addParents=$newParentId")
        if (le.isInSharedDrive) postQuery2 = appendParam(postQuery2, "supportsAllDrives=true")
        val body = JSONObject()
        if (le.isTrashed) body.put("trashed", false)
        if (newName != null) body.put("name", newName)
        sendApiRequest(postQuery = postQuery2, method = "PATCH", body = body)
        return true
    }

    fun supportsDirectCopy() = false

    /**
     * Renaming the account root changes only its local name and uri. Any other entry is PATCHed
     * with a one-field body carrying newName.
     */
    override fun rename(le: ListEntry, newName: String): Boolean {
        if (le == this) setNameAndUri(newName) else {
            val id = getEntryId(le)
            val postQuery = appendParam("files/$id", "fields=id")

            sendApiRequest(
                postQuery = if (le.isInSharedDrive) appendParam(postQuery, "supportsAllDrives=true") else postQuery,
                method = "PATCH",
                body = jsonObjectOf((stringDecoder as (String) -> String)("5YO5wujInBHbZBNvz4XJdA") to newName))
        }
        return true
    }

    override val id: String
        get() = rootId

    /**
     * Only size and modifiedTime are requested. A missing size becomes -1, and a missing or
     * unparsable time becomes 0.
     */
    override fun updateMetadata(le: ListEntry) {
        val json = apiGet(postQuery = "files/${getEntryId(le)}?fields=size,modifiedTime")
        val time = json.getModifiedTime()
        when (le) {
            is DirEntry -> le.setLength(time)
            is FileEntry -> le.apply {
                setTime(time)
                setSize(json.optLong("size", -1))
            }
        }
    }

    /**
     * Handles three cases. The Shared-drives folder lists the drives endpoint. The account root
     * lists My Drive and adds the three virtual folders. Any other folder uses buildParentQuery.
     * Results are read page by page, and each child inherits params mapped from its parent.
     */
    override fun listFiles(lister: DirListing) {
        ensureAuthToken()

        // cached is set after uploads; the quota is then refreshed and the flag cleared.
        if (cached) refreshStorageQuota()

        val parent = lister.parentDir

        val isDriveRoot = parent.isDriveRoot
        val postQuery: String = when {
            isDriveRoot -> appendParam("drives", "fields=*")
            else -> {
                var postQuery = "files"
                val query = if (parent == this) {
                    lister.resetPath("")
                    val rootQuery = String.format(Locale.ROOT, "'%s' in parents", rootId)
                    // The virtual folders are added before any server items, so they appear even
                    // if the request below fails.
                    app.getString(R.string.folderTrash).let { lister.addNamedEntry(TrashFolder(this, it), it) }
                    app.getString(R.string.folderSharedWithMe).let { lister.addNamedEntry(SharedWithMeFolder(this, it), it) }
                    app.getString(R.string.shared_drives).let { lister.addNamedEntry(SharedDrivesFolder(this, it), it) }
                    // Gives "'root' in parents AND trashed=false".
                    rootQuery + trashedFilter
                } else {
                    // Inside the trash the trashed filter is dropped, since every child there is
                    // trashed. Shared-drive folders also need both all-drives flags, or Drive
                    // returns nothing.
                    buildParentQuery(parent as ServerParams).also {
                        if (parent.isDriveRoot || parent.isInSharedDrive) {
                            postQuery = appendParam(postQuery, "supportsAllDrives=true&includeItemsFromAllDrives=true")
                        }
                    } + if (parent.isTrashed) "" else trashedFilter
                }
                val postQuery1 = if (query.isNotEmpty()) appendParam(postQuery, "q=" + Uri.encode(query)) else postQuery
                // The field list limits each reply to what the loops below read, plus
                // nextPageToken for paging.
                appendParam(postQuery1, "fields=nextPageToken,files(kind,id,name,mimeType,modifiedTime,size,thumbnailLink,imageMediaMetadata(width,height),description)")
            }
        }

        // Maps the parent's tags to the child's. Shared-drives becomes shared_drive for each
        // drive. A drive's shared_drive becomes in_shared_drives for its contents. Trash becomes
        // in_trash. The in-flags and caps pass through unchanged, and every other tag is dropped.
        val pp = HashMap<String, String>()
        (parent as? ServerParams)?.params?.forEach {
            when (val tag = it.key) {
                TAG_IN_SHARED_DRIVES,
                TAG_IN_TRASH,
                TAG_CAPS -> pp[tag] = it.value
                TAG_SHARED_DRIVES -> pp[TAG_SHARED_DRIVE] = it.value
                TAG_SHARED_DRIVE -> pp[TAG_IN_SHARED_DRIVES] = it.value
                TAG_TRASH -> pp[TAG_IN_TRASH] = it.value
            }
        }

        try {
            var nextPageToken: String? = null
            // Keeps fetching while the reply has a nextPageToken and the lister has not been
            // cancelled.
            do {
                val pt = nextPageToken
                val json = apiGet(if (pt == null) postQuery else appendParam(postQuery, "pageToken=$pt"))
                nextPageToken = json.getStringOrNull("nextPageToken")

                if (isDriveRoot) {
                    val items = json.getJSONArray("drives")
                    repeat(items.length()) { i ->
                        val e = items[i] as JSONObject
                        // Each item gets its own copy, so per-item tags such as TAG_CAPS or
                        // TAG_THUMB do not leak into siblings.
                        val params = pp.toMutableMap()
                        when (e.getString("kind")) {
                            K_DRIVE -> {
                                // each set bit marks a capability the drive denies
                                val c = e.getJSONObject("capabilities")
                                // For example, canAddChildren false, canRename true and
                                // canTrashChildren false give caps 1 or 2 = 3, stored as "3".
                                var caps = if (!c.optBoolean("canAddChildren")) CAP_READ_ONLY else 0
                                if (!c.optBoolean("canRename")) caps = caps or CAP_NO_RENAME
                                if (!c.optBoolean("canTrashChildren")) caps = caps or CAP_NO_TRASH_CHILDREN
                                if (caps != 0) params[TAG_CAPS] = caps.toString()
                                lister.addNamedEntry(ServerParamFolder(this, e.getString("id"), params = params).apply {
                                    busy = e.optBoolean("hidden")
                                }, e.getString("name"))
                            }
                            else -> {
                                App.log("Unsupported drive kind: ${e.getString("kind")}")
                            }
                        }
                    }
                } else {
                    val items = json.getJSONArray("files")
                    repeat(items.length()) { i ->
                        val e = items[i] as JSONObject
                        val kind = e.getString("kind")
                        if (kind != K_FILE) {
                            App.log("Unsupported file kind: $kind")
                            return@repeat
                        }

                        val params = pp.toMutableMap()
                        var name = e.getString("name")

                        val id = e.getString("id")
                        val mimeType = e.optString("mimeType")
                        val time = e.getModifiedTime()
                        // Folders are recognised by Drive's folder MIME type, not by extension.
                        val le: ListEntry = if (mimeType == "application/vnd.google-apps.folder") {
                            val description = e.getStringOrNull("description")
                            FolderEntry(this, id, params, description, time)
                        } else {
                            // The local extension table wins, and the server's mimeType is used
                            // only when it has no answer.
                            val ext = app.normalizeExtension(fileExtensionLowerCase(name))
                            var mime = MimeTypes.INSTANCE.mimeForExtension(ext)
                            if (mime == null && mimeType.isNotEmpty()) mime = mimeType

                            val size = e.optLong("size", -1L)

                            // Takes the part before the last slash, for example "video" from
                            // "video/mp4".
                            val category = MimeTypes.INSTANCE.beforeLastSlash(mime)
                            // The first matching branch wins. Only the image branch stores a
                            // thumbnail link, which openInputStream serves in mode 1.
                            val fe: FileEntry = when {
                                lister.isImageSupported(mime) -> {
                                    e.optString("thumbnailLink").takeIf { it.isNotEmpty() }?.let {
                                        params[TAG_THUMB] = it
                                    }
                                    ServerDirectory(this, id, params)
                                }
                                lister.isVideoSupported(category, ext) -> {
                                    ServerSpecialEntry(this, id, params)
                                }
                                lister.isAudioSupported(category, ext) -> {
                                    ServerLinkEntry(this, id, params)
                                }
                                lister.isPdfSupported(mime) -> {
                                    ServerPlaceholder(this, id, params)
                                }
                                else -> {
                                    // substring(28) strips the 28-character prefix
                                    // "application/vnd.google-apps.". For example,
                                    // "application/vnd.google-apps.spreadsheet" gives
                                    // "spreadsheet", which maps to "xlsx": mime becomes the
                                    // spreadsheet type and TAG_EXPORT tells openInputStream to
                                    // download through /export.
                                    val exported: FileEntry? = if (mimeType.startsWith("application/vnd.google-apps.")) {
                                        val e = when (mimeType.substring(28)) {
                                            EXT_DOCS -> "docx"
                                            EXT_SHEETS -> "xlsx"
                                            EXT_SLIDES -> "pptx"
                                            EXT_DRAWINGS -> "png"
                                            else -> null
                                        }
                                        if (e != null) {
                                            mime = EXPORT_MIME_TYPES[e]
                                            params[TAG_EXPORT] = e
                                            server
                                            // entry shows the original name, listing gets it with the export extension
                                            ExportedFileEntry(name, this, id, params).also {
                                                name += ".$e"
                                            }
                                        } else null
                                    } else null
                                    // Native types not in the table, and all regular files, become
                                    // a plain ServerFile.
                                    exported ?: ServerFile(this, id, params)
                                }
                            }
                            fe.apply {
                                setTime(time)
                                setSize(size)
                                setMimeType(mime)
                            }
                        }
                        lister.addNamedEntry(le, name)
                    }
                }
            } while (nextPageToken != null && !lister.isCancelled)
        } catch (e: JSONException) {
            // Malformed replies surface as IOException, like network errors.
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * Mode 1 uses the stored thumbnail link when there is one. Otherwise the download is
     * files/<id>?alt=media, or files/<id>/export?mimeType=...&alt=media for exported entries.
     * offset is passed on for ranged reads.
     */
    override fun openInputStream(le: ListEntry, mode: Int, offset: Long): InputStream {
        if (le !is ServerParams) throw IOException("Not server entry")
        var uri: String? = null
        if (mode == 1) uri = le.getParam(TAG_THUMB)
        if (uri == null) {
            val url = "${GDRIVE_API_URL}files/${getEntryId(le)}"
            val export = le.getParam(TAG_EXPORT)
            uri = appendParam(
                if (export != null) appendParam("$url/export", "mimeType=" + EXPORT_MIME_TYPES[export]) else url,
                "alt=media")
        }
        try {
            ensureAuthToken()
        } catch (e: InvalidNameException) {
            throw IOException(e.messageOrClassName)
        }
        return openInputStreamFromUri(uri, offset)
    }

    /**
     * Synchronized so that concurrent requests do not fetch a token twice. A missing account only
     * sets a status text. A fetch that returns no token is only logged, and the next
     * configureConnection then throws. AccountsException becomes IOException.
     */
    private fun ensureAuthToken() {
        synchronized(this) {
            val a = account
            if (a == null) {
                setText2("No Google account found for ${getUri4()?.userInfo}")
                return
            }

            if (a.token == null) {
                try {
                    if (!fetchAuthToken(a)) {
                        App.log("Failed to get Google auth token")
                    }
                } catch (e: AccountsException) {
                    e.printStackTrace()
                    App.log("Failed to get Google auth token: ${e.message}")
                    throw IOException(e.messageOrClassName)
                }
            }
        }
    }

    /**
     * Blocks on the future's result, so it cannot run on the main thread. It returns true once a
     * token is stored. When the bundle holds a consent intent instead, that intent is kept for
     * launchPendingIntent and InvalidNameException is thrown. With neither, it returns false.
     */
    @Throws(AccountsException::class)
    private fun fetchAuthToken(a: AuthAccount): Boolean {
        val acm = AccountManager.get(app)
        val f = acm.getAuthToken(a, AUTH_TOKEN_TYPE, null, false, null, null)
        val bnd = f.result
        a.token = bnd.get(AccountManager.KEY_AUTHTOKEN) as String?
        if (a.token == null) {
            pendingIntent = bnd.get(AccountManager.KEY_INTENT) as Intent?
            if (pendingIntent != null) {
                throw InvalidNameException("Authorize access for ${a.name}")
            }
            return false
        }
        return true
    }

    /**
     * The field is cleared before launching, so a consent screen is started at most once. Launch
     * failures are only printed.
     */
    fun launchPendingIntent(browser: Browser) {
        val i = pendingIntent ?: return
        pendingIntent = null
        try {
            browser.startActivity(i)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Invalidating the rejected token stops AccountManager from handing the same one back on the
     * next fetch.
     */
    private fun invalidateAuthToken(a: AuthAccount) {
        val acm = AccountManager.get(app)
        acm.invalidateAuthToken(a.type, a.token)
        a.token = null
    }

    /**
     * Returns an entry for the first listed parent, or null when the reply has no parents.
     */
    override fun getServerInfo(le: ListEntry): DirEntry? {
        ensureAuthToken()
        val postQuery = "files/${getEntryId(le)}" + "?fields=parents"
        val json = apiGet(postQuery)
        return json.optJSONArray("parents")?.toList<String>()?.firstOrNull()?.let { ServerEntry.PlainServerEntry(this, it)}
    }

    /**
     * The account comes from the uri's user info, and the display name from the fragment, falling
     * back to the account name.
     */
    override fun applyUri(uri: Uri?) {
        super.applyUri(uri)

        val userInfo = uri?.userInfo
        this.userInfo = null
        if (userInfo != null) {
            account = AuthAccount(userInfo)
            name = uri?.fragment ?: userInfo
        }
    }

    companion object {
        private const val TAG_TRASH = "trash"
        private const val TAG_SHARED_DRIVE = "shared_drive"
        private const val TAG_IN_SHARED_DRIVES = "in_shared_drives"
        private const val TAG_SHARED_WITH_ME = "shared_with_me"
        private const val TAG_THUMB = "thumbnail"
        private const val TAG_SHARED_DRIVES = "shared_drives"
        private const val TAG_IN_TRASH = "in_trash"
        private const val TAG_EXPORT = "export"
        private const val TAG_CAPS = "caps"

        /**
         * Distinct powers of two, so several denied capabilities combine into one int stored under
         * TAG_CAPS.
         */
        private const val CAP_READ_ONLY = 1
        private const val CAP_NO_TRASH_CHILDREN = 2
        private const val CAP_NO_RENAME = 4

        private const val GDRIVE_API_URL = "https://www.googleapis.com/drive/v3/"
        private const val EXT_DOCS = "document"
        private const val EXT_SLIDES = "presentation"
        private const val EXT_SHEETS = "spreadsheet"
        private const val EXT_DRAWINGS = "drawing"
        private const val K_FILE = "drive#file"
        private const val K_DRIVE = "drive#drive"

        private const val AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive"
        /**
         * Offered only when Google Play services reports SUCCESS on the device.
         */
        val serverInfo: ServerInfo = object : ServerInfo(R.drawable.le_google_drive, "Google Drive", ::GoogleDriveFileSystem) {
            override val needsAccount = true

            override fun isAvailable(ctx: Context): Boolean {
                val r = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)
                return r == ConnectionResult.SUCCESS
            }
        }

        private val LOCAL_DATE_FORMAT = SimpleDateFormat("y-M-d'T'H:m:s", Locale.ROOT)
        private val UTC_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        private val EXPORT_MIME_TYPES = mapOf(
                "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "png" to "image/png",
                "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")

        /**
         * These helpers accept null receivers and non-ServerParams entries, and report false for
         * them.
         */
        private val ListEntry?.isDriveRoot get() = hasParam(TAG_SHARED_DRIVES)
        private val ListEntry?.isInSharedDrive get() = hasParam(TAG_IN_SHARED_DRIVES) || hasParam(TAG_SHARED_DRIVE)
        private val ListEntry?.isTrashed get() = hasParam(TAG_TRASH) || hasParam(TAG_IN_TRASH)
        private fun ListEntry?.hasParam(tag: String): Boolean = (this as? ServerParams)?.hasParam(tag) ?: false
        /**
         * Returns 0 when modifiedTime is absent or parseDate reports -1.
         */
        private fun JSONObject.getModifiedTime(): Long = optString("modifiedTime").takeIf { it.isNotEmpty() }?.let { parseDate(it, LOCAL_DATE_FORMAT, true) }?.takeIf { it != -1L } ?: 0
    }

    override fun supportsRanges() = true
    /**
     * Builds a 30 to 40 character boundary, since nextInt(11)+30 gives 30..40. Values 0-9 become
     * digits, 10-35 lowercase letters and 36-61 uppercase letters; for example 12 gives 'c' and 40
     * gives 'E'.
     */
    private fun generateBoundary(): String = buildString {
        repeat(Random.nextInt(11) + 30) {
            append((Random.nextInt(62).let {
                when {
                    it < 10 -> '0' + it
                    it < 36 -> 'a' + (it - 10)
                    else -> 'A' + (it - 36)
                }
            }))
        }
    }

    /**
     * Stores the quota limit as this entry's length and the usage in lastModified. optLong yields
     * 0 for a missing field, and the cached flag is cleared after a successful read.
     */
    private fun refreshStorageQuota() {
        try {
            val storageQuota = apiGet("about?fields=user,storageQuota").getJSONObject("storageQuota")
            setLength(storageQuota.optLong("limit"))
            lastModified = storageQuota.optLong("usage")
        } catch (e: JSONException) {
            throw IOException(e.messageOrClassName)
        }
        cached = false
    }

    /**
     * A null method leaves the connection's default request method.
     */
    private fun apiGet(postQuery: String) = executeRequest(method = null, postQuery = GDRIVE_API_URL + postQuery)

    /**
     * When the connection fails with InvalidNameException and a token was cached, the token is
     * invalidated, refetched and the request retried once. Without an account or token, or if the
     * refetch fails, the original exception is rethrown. A second failure propagates.
     */
    private fun executeRequest(method: String?, postQuery: String): JSONObject {
        @Suppress("NAME_SHADOWING") val postQuery = appendParam(postQuery, "prettyPrint=false")

        val con = try {
            createAndRunHttpConnection(method, postQuery)
        } catch (e: InvalidNameException) {
            val a = account ?: throw e
            if (a.token == null) throw e

            invalidateAuthToken(a)
            try {
                if (!fetchAuthToken(a)) throw e
            } catch (e2: AccountsException) {
                throw e
            }

            createAndRunHttpConnection(method, postQuery)
        }

        return parseJson(con)
    }

    /**
     * Returns the id of a non-trashed child with exactly this name, or null. Every exception is
     * caught and printed, including a name mismatch and network errors, so a failed lookup also
     * reads as "no such child".
     */
    private fun findChildId(le: ListEntry, name: String): String? {
        try {
            val parentId = getEntryId(le) ?: return null
            val postQuery = appendParam("files", "fields=files(id,name)")
            // single quotes and backslashes must be escaped inside a Drive query string
            val escapedName = name.replace("\\", "\\\\").replace("'", "\\'")
            val query = String.format(Locale.ROOT, "'%s' in parents AND name='%s' AND trashed=false", parentId, escapedName)
            val postQuery2 = appendParam(postQuery, "q=" + Uri.encode(query))
            val json = apiGet(if (le.isInSharedDrive) appendParam(postQuery2, "supportsAllDrives=true&includeItemsFromAllDrives=true") else postQuery2)
            val files = json.getJSONArray("files")

            if (files.length() > 0) {
                val f = files.getJSONObject(0)
                f.getString("name").let { if (!name.equals(it, ignoreCase = true))
                        throw IllegalStateException("Name mismatch: $it!=$name") }
                return f.getString("id")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Virtual folders map to Drive's own filters. Every other entry lists the children of its id.
     */
    private fun buildParentQuery(entry: ServerParams): String {
        if (entry.hasParam(TAG_TRASH)) return "explicitlyTrashed=true"
        if (entry.hasParam(TAG_SHARED_WITH_ME)) return "sharedWithMe=true"

        return String.format(Locale.ROOT,"'%s' in parents", entry.id)
    }

    private val trashedFilter: String get() = " AND trashed=false"

    /**
     * A PATCH is sent as POST with the X-HTTP-Method-Override header. A non-null body is written
     * as UTF-8 JSON and closed before the response is parsed.
     */
    private fun sendApiRequest(method: String, postQuery: String, body: JSONObject?): JSONObject {
        val PATCH = "PATCH"
        val isPatch = PATCH == method

        return createAndRunHttpConnection(if (isPatch) "POST" else method, "$GDRIVE_API_URL$postQuery") {
            if (isPatch) setRequestProperty("X-HTTP-Method-Override", PATCH)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                outputStream.writeAndClose(body.toString())
            }
        }.let { parseJson(it) }
    }

    /**
     * Keeps the native document's name for display, while listFiles registers it under the name
     * with the export extension added.
     */
    class ExportedFileEntry(private val exportName: String, server: ServerEntry, id: String, params: MutableMap<String, String>)
        : ServerFile(server, id, params) {
        override val displayName: String
            get() = exportName
    }
}
