/*
 * Represents a remote device reached over HTTP as a browsable entry. It turns listing, rename,
 * delete, existence checks and up- or downloads into HTTP calls against a base URI taken from the
 * device's own URI. Most calls go through sendRequest, which adds a WifiShareEndpoint command and
 * the token of the nearest enclosing WifiVolume, then parses the JSON reply. openConnection adds
 * the Authorization header that setPassword builds. applyUri must run before any request because
 * it sets name, auth and uriBase, and both constructors call it. Listing turns typed JSON records
 * into volume, directory, file and apps-folder entries, and an inner file system serves the apps
 * folder from the same device.
 */
package com.elnerel.Xplorf.FileSystem.wifi

import android.net.Uri
import android.view.View
import com.ralrevel.MimeTypes
import com.selrevan.util.messageOrClassName
import com.selrevan.util.pathNotNull
import com.selrevan.util.toBase64
import com.selrevan.util.toHex
import com.selrevan.util.simpleTransform
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.DonateActivity
import com.elnerel.Xplorf.FileSystem.AppFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.VideoEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.PackageEntryBase
import com.elnerel.Xplorf.entry.VolumeEntry
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.LicenseManager
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection

class WifiDevice : HttpEntry {
    /**
     * Value for the Authorization header. It is set only by setPassword and only when the URI has
     * user info, so reading it before then throws.
     */
    lateinit var auth: String
    /**
     * The http scheme plus the device's host and port, set in applyUri when uri is non-null. Every
     * request URL is built from it.
     */
    lateinit var uriBase: Uri
    private var transferStats : HttpEntry.ServerInfo? = null
    var saved = false
    /**
     * Updated from the read_only flag of each listing reply; while true, canCopyTo refuses every
     * target.
     */
    var readOnly = false
        private set

    /**
     * Builds the URL from uriBase, the given path and the endpoint's command, then the params,
     * then the token of the enclosing volume if dir has one. Params must come in name/value pairs:
     * ("a","1") adds a=1, and an odd count fails with an index error. The reply is parsed as JSON,
     * so callers get a JSONObject or an exception.
     */
    private fun sendRequest(method: String?, path: String, endpoint: WifiShareEndpoint, dir: DirEntry, vararg params: String) : JSONObject {
        val builder = uriBase.buildUpon().path(path).appendQueryParameter("cmd", endpoint.path)
        // params are given as name/value pairs
        if (params.isNotEmpty()) for (i in params.indices step 2)
            builder.appendQueryParameter(params[i], params[i + 1])
        val token = findAuthToken(dir)
        if (token != null)
            builder.appendQueryParameter("", token)
        return parseJson(createAndRunHttpConnection(method, builder.toString()))
    }

    // Walks up the parents to the enclosing volume.
    private fun findAuthToken(le: ListEntry?): String? {
        // Returns the fsName of the first WifiVolume found from le upward, le itself included. It
        // returns null when none is reached, as for the device root.
        var i = le
        while  (i != null) {
            if (i is WifiVolume) return i.fsName
            i = i.parent
        }
        return null
    }

    /**
     * Asks the device through the EXISTS command whether name exists in dir. Any failure, network
     * or JSON, gives false instead of being thrown.
     */
    override fun isHiddenName(dir: DirEntry, name: String): Boolean =
            try {
                sendRequest(null, buildPath(dir, name), WifiShareEndpoint.EXISTS, dir).getBoolean("exists")
            } catch (e: Exception) {
                false
           }

    /**
     * First part of the URI's user info; null when there is no user info or that part is empty.
     */
    val user: String? get() {
        val info = splitUserInfo()
        return if (info == null || info[0].isEmpty()) null else info[0]
    }

    /**
     * Sends NEW_DIR with PUT for the child path and throws IOException when the reply's flag is
     * false. The returned DirEntry is a new one on this file system and is not read back from the
     * device.
     */
    override fun findChild(parent: DirEntry, name: String): DirEntry {
        if (!sendRequest("PUT", buildPath(parent, name), WifiShareEndpoint.NEW_DIR, parent).getBoolean("")) throw IOException("Can't create dir")
        return DirEntry(fileSystem)
    }

    /**
     * Every connection carries the API marker header and the stored auth, with a 5 s connect and
     * 15 s read timeout, so auth must already be set.
     */
    override fun openConnection(method: String?, url: String): HttpURLConnection {
        val c = super.openConnection(method, url)
        c.addRequestProperty("x-api", 1.toString())
        c.addRequestProperty("Authorization", auth)
        c.connectTimeout = 5000
        c.readTimeout = 15000
        return c
    }

    override val serverInfo: HttpEntry.ServerInfo? get() = transferStats

    /**
     * Unsaved devices get the share operation with its flag true. Saved ones get it with false,
     * plus the remove-server operation.
     */
    override val operations: Array<Operation>? get() {
        val shareOp = (fileSystem as WifiFileSystem).WifiShareOperation(!saved)
        return if (saved) arrayOf(shareOp, ServerFileSystemWithSavedServers.RemoveServerOperation)
        else arrayOf(shareOp)
    }

    /**
     * Read-only file system behind the apps folder of a listing. It lists the device's packages
     * and streams their icons or APKs through this device's connection setup and auth.
     */
    private inner class WifiAppsFileSystem(app: App) : BaseFileSystem(app) {
        override val typeName: String get() = "Remote App manager"
        override val scheme: String get() = "wifi"
        override fun supportsSearch() = true

        override fun listDirectory(lister: BaseFileSystem.DirListing) {
            val o: JSONObject
            try {
                // The listing's parent dir is the apps folder, so its parent is the directory
                // where the folder was listed, and that directory's volume token authorizes the
                // request. With no parent, nothing is listed.
                val parentDir = lister.parentDir.parent ?: return
                o = this@WifiDevice.sendRequest(null, "/", WifiShareEndpoint.LIST_APPS, parentDir)
            } catch (e: IOException) {
                lister.handleListingError(e)
                e.printStackTrace()
                this@WifiDevice.setText2(e.message)
                return
            }
            try {
                val a = o.getJSONArray("files")
                var len = a.length()
                // When upgrade level 3 is required and more than two records came back, a donation
                // entry is added first and only the first two records are read. For example, 10
                // records give the action entry plus at most 2 apps.
                if (LicenseManager.isUpgradeNeeded(3) && len > 2) {
                    val descr = app.getString(R.string.donation_required_hlp, app.getString(DonateActivity.beerStringIds()[2])) +
                            "\n" + "".simpleTransform(9)
                    lister.addEntry(object : ActionEntry(this@WifiDevice.fileSystem, R.drawable.donate2, app.getString(R.string.donation_required)) {
                        override fun onClick(pane: Pane, view: View?) {
                            app.showDonate(pane.browser, 3, "")
                        }
                    }.apply {
                        description = descr
                    })
                    len = 2
                }
                for (i in 0 until len) {
                    val v = a.getJSONObject(i)
                    // Only records of type 4 become package entries; other records are skipped
                    // without notice.
                    if (v.getInt("") == 4)
                        lister.addEntry(AppPackageEntry(this, v, 2))
                }
            } catch (e: JSONException) {
                lister.handleListingError(e)
                e.printStackTrace()
            }
        }

        /**
         * Every permission check here returns false, so nothing in the apps tree can be created,
         * deleted, moved or renamed.
         */
        fun canModify(le: ListEntry, checkParent: Boolean): Boolean = false
        override fun canCreateFile(parent: DirEntry): Boolean = false
        override fun canCreateDir(parent: DirEntry): Boolean = false
        override fun canDelete(le: DirEntry): Boolean = false
        override fun canMove(le: ListEntry): Boolean = false
        override fun canRename(le: ListEntry): Boolean = false

        /**
         * startOfs 1 or 2 selects the icon command, and any other value selects the APK. Both
         * requests carry the package name and turn name errors into IOException. le must be a
         * PackageEntryBase, or the cast throws.
         */
        override fun openInputStreamAt(le: ListEntry, startOfs: Int): InputStream {
            le as PackageEntryBase
            val u = uriBase.buildUpon().appendQueryParameter("package", le.packageName)
            if (startOfs == 1 || startOfs == 2) {
                u.appendQueryParameter("cmd", WifiShareEndpoint.APP_ICON.path)
                try {
                    return createAndRunHttpConnection(null, u.toString()).inputStream
                }catch (e: BaseFileSystem.InvalidNameException){
                    throw IOException(e.messageOrClassName)
                }
            } else {
                u.appendQueryParameter("cmd", WifiShareEndpoint.GET_APK.path)
                try {
                    return createAndRunHttpConnection(null, u.toString()).inputStream
                }catch (e: BaseFileSystem.InvalidNameException){
                    throw IOException(e.messageOrClassName)
                }
            }
        }
    }

    // Device root path is taken from its uri, without trailing slash.
    private fun resolvePath(le: ListEntry): String {
        // "/share/" becomes "/share" while "/" stays "/", and with no uri the result is an empty
        // string. Any entry other than the device uses its own path2.
        if (le == this) {
            var vfsPath = (uri ?: return "").getPath() ?: ""
            if (vfsPath.length > 1 && vfsPath.endsWith("/")) vfsPath = vfsPath.substring(0, vfsPath.length - 1)
            return vfsPath
        }
        return le.path2
    }

    /**
     * Joins the dir path and name with one slash: "/a" and "b" give "/a/b", and "/" and "b" give
     * "/b". A name of "/" returns the dir path with a slash appended.
     */
    private fun buildPath(dir: ListEntry, name: String): String {
        var path = resolvePath(dir)
        if (!path.endsWith("/")) path += '/'
        if (name != "/") path += name
        return path
    }

    override fun canCopyTo(le: ListEntry): Boolean = le !is MessageEntry && le !is AppFileSystem.AppListDir && !readOnly

    /**
     * Sends RENAME with PUT on the entry's own path, passing the new name as a param and the
     * parent for the token. The entry must have a parent, or the non-null assertion throws.
     */
    override fun rename(le: ListEntry, newName: String): Boolean = sendRequest("PUT", le.path2, WifiShareEndpoint.RENAME, le.parent!!, "", newName).getBoolean("")

    fun deleteEntry(parentDir: DirEntry, name: String): Boolean =
            sendRequest("DELETE", buildPath(parentDir, name), WifiShareEndpoint.DELETE, parentDir).getBoolean("")


    override fun listFiles(lister: BaseFileSystem.DirListing) {
        lister.resetPath(resolvePath(lister.parentDir))
        val dir = lister.parentDir === this
        // The device itself is listed with LIST_ROOT, and anything below it with LIST.
        val endpoint = if (dir) WifiShareEndpoint.LIST_ROOT else WifiShareEndpoint.LIST
        val o = sendRequest(null, lister.path, endpoint, lister.parentDir)
        // Below the root, outside a volume entry, when upgrade level 3 is required and the reply
        // lacks its flag, the listing stops with IndexRangeException instead of returning entries.
        if (!dir && lister.parentDir !is VolumeEntry && LicenseManager.isUpgradeNeeded(3)
                && !o.optBoolean("")) throw BaseFileSystem.IndexRangeException(3, R.drawable.op_wifi)

        try {
            readOnly = o.optBoolean("read_only")
            val a = o.getJSONArray("files")
            val len = a.length()

            for (i in 0 until len) {
                val v = a.get(i) as JSONObject
                // The record type picks the entry: 0 volume, 1 directory, 2 file, 3 apps folder.
                // Other types are only logged.
                when (v.getInt("")) {
                    0 -> {
                        // The third argument is 100 minus the number of entries already added. It
                        // is 100 for the first entry and 98 when two entries come before it.
                        val e = WifiVolume(fileSystem, v, 100 - lister.entries.size)
                        lister.addEntry(e)
                        // The path is set after adding, from the volume's mount path.
                        e.setPath(e.volume.mountPath)
                    }
                    1 -> lister.addEntry(WifiDirectory(fileSystem, v))
                    2 -> {
                        val f = WifiFile(fileSystem, v)
                        val filename = f.name
                        val mimeType = MimeTypes.INSTANCE.mimeForFileName(filename)
                        // Files whose MIME type the lister can show as image or video are rebuilt
                        // as ImageEntry or VideoEntry, with size, time, busy flag and name copied
                        // from the parsed WifiFile. Other files keep the WifiFile.
                        val fe: FileEntry = when {
                            lister.isImageSupported(mimeType) -> ImageEntry(fileSystem)
                            lister.isVideoSupported(MimeTypes.INSTANCE.beforeLastSlash(mimeType), filename) ->
                                VideoEntry(fileSystem)
                            else -> f
                        }
                        if (fe != f) {
                            fe.setSize(f.size)
                            fe.setTime(f.lastModified)
                            fe.busy = f.busy
                            fe.name = f.name
                        }
                        fe.setMimeType(mimeType)
                        lister.addEntry(fe)
                    }
                    3 -> {
                        // Each type 3 record makes a new apps file system bound to this device.
                        val e = AppsFolder(WifiAppsFileSystem(app), true)
                        e.name = fileSystem.app.getString(R.string.apps)
                        e.setIconRes(R.drawable.le_apps)
                        lister.addEntry(e)
                    }
                    else -> App.log("Unsupported file type: ${v.getInt("")}")
                }
            }
        } catch (e: JSONException) {
            // JSON shape errors come out as IOException, so callers handle a single failure type.
            throw IOException(e.message)
        }
    }

    class AppsFolder(fs: BaseFileSystem, withOptions: Boolean) : AppFileSystem.AppListDir(fs, withOptions) {
        /**
         * Sorts one step below the base app list's value.
         */
        override val sortIndex: Int = super.sortIndex - 1
    }

    override fun openOutputStream(le: ListEntry, ext: String?, size: Long, lastModified: Long?): OutputStream {
        // A size of -1 goes to createUploadStream. Any other size is a POST with fixed-length
        // streaming to the entry's path, with ext as an extra path segment, the token and an
        // optional file_date.
        if (size == -1L) return createUploadStream(le, ext, lastModified)
        val builder = uriBase.buildUpon().path(resolvePath(le))
        if (ext != null) builder.appendPath(ext)
        val token = findAuthToken(le)
        if (token != null) builder.appendQueryParameter("", token)
        if (lastModified != null) builder.appendQueryParameter("file_date", lastModified.toString())

        try {
            val c = openConnection("POST", builder.toString())
            c.setFixedLengthStreamingMode(size)
            return object : UploadStream(c) {
                // After the base check passes, the reply's length must equal size. Sending 1000
                // bytes and getting 999 back fails with IOException.
                override fun checkResponseCode(responseCode: Int) {
                    super.checkResponseCode(responseCode)
                    try {
                        val s = parseJson(c).getLong("length")
                        if (s != size) throw IOException("Invalid copy size: $s")
                    } catch (e: JSONException) {
                        throw IOException(e.message)
                    }
                }
            }.apply { openOutputStream() }
        } catch (e: BaseFileSystem.FileSystemException) {
            throw IOException(e.message)
        }
    }

    override fun openInputStream(le: ListEntry, mode: Int, offset: Long): InputStream {
        val builder = uriBase.buildUpon().path(resolvePath(le))
        // A positive offset is sent as offs so the download starts there; zero or a negative
        // offset sends no offs.
        if (offset > 0L) builder.appendQueryParameter("offs", offset.toString())
        try {
            return createAndRunHttpConnection(null, builder.toString()).inputStream
        } catch (e: BaseFileSystem.InvalidNameException) {
            throw IOException(e.message)
        }
    }

    override fun applyUri(uri: Uri?) {
        // Sets the name to authority plus path and refreshes auth from the user info. It then
        // builds uriBase as plain http to the same host, using port 1111 when the uri has no port
        // (port -1). A null uri fails with IllegalArgumentException after the base call.
        super.applyUri(uri)
        userInfo = null
        requireNotNull(uri)
        name = ServerFileSystem.formatAuthority(uri) + uri.pathNotNull
        val info = splitUserInfo()
        if (info != null) setPassword(if (info.size == 2) info[1] else null)
        val uiUri = this.uri
        if (uiUri != null) {
            val host = uiUri.host
            val port = uiUri.port.let { if (it == -1) 1111 else it }
            uriBase = Uri.Builder().scheme("http").encodedAuthority("$host:$port").build()
        }
    }

    /**
     * With a null password, Basic auth is built from the user part alone; otherwise it uses
     * user:hash of the password, as padded Base64. Without user info, auth is left as it was.
     */
    fun setPassword(password: String?) {
        val info = splitUserInfo()
        if (info != null)
            auth = "Basic " + (if (password == null) info[0] else "${info[0]}:" + WifiShareServer.hashPassword(password)).toByteArray().toBase64(pad = true)
    }

    /**
     * Saved devices sort one step after unsaved ones that share the same base value.
     */
    override val sortIndex: Int get() = super.sortIndex + (if (saved) 1 else 0)

    /**
     * For devices restored from a saved URI; they are marked saved before applyUri runs.
     */
    constructor(fs: WifiFileSystem, url: Uri) : super(fs, R.drawable.le_device_saved) {
        saved = true
        applyUri(url)
    }

    /**
     * For a discovered server, the URI takes the hex uuid as user, the address and port as
     * authority, and the SSID as fragment. The entry is not saved.
     */
    constructor(fs: BaseFileSystem, sd: WifiFileSystem.WifiServer) : super(fs, 0) {
        applyUri(Uri.parse("http://${sd.deviceUuid.toHex()}@${sd.ipAddress}:${sd.port}/#${sd.SSID}"))
        saved = false
        setIconRes(R.drawable.le_device_new)
    }

}
