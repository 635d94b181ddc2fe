/*
 * Presents a set of saved cloud and WebDAV accounts as one remote file system. Each saved uri's
 * host picks a server type from serverTypes, whose creator builds the server entry. The root lists
 * those servers plus an "add server" action. Every other operation finds the server that owns the
 * entry, delegates to it, and then updates the parent's ChildNames set. Failures other than
 * IOException come back as IOException carrying the original message, and per-uri callbacks in
 * cache are changed only while holding the cache lock.
 */
package com.elnerel.Xplorf.FileSystem.net

import android.accounts.AccountManager
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import com.ralrevel.PopupMenu
import com.selrevan.util.afterTextChanged
import com.selrevan.util.find
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.FileSystem.web.oauth.AmazonLoginPage
import com.elnerel.Xplorf.FileSystem.web.oauth.DropboxLoginPage
import com.elnerel.Xplorf.FileSystem.web.oauth.OneDriveLoginPage
import com.elnerel.Xplorf.FileSystem.web.oauth.YandexLoginPage
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.cloud.AmazonDrive
import com.elnerel.Xplorf.cloud.BoxFileSystem
import com.elnerel.Xplorf.cloud.IDriveFileSystem
import com.elnerel.Xplorf.cloud.DropboxFileSystem
import com.elnerel.Xplorf.cloud.GoogleDriveFileSystem
import com.elnerel.Xplorf.cloud.HuaweiDriveServer
import com.elnerel.Xplorf.cloud.MediaFireFileSystem
import com.elnerel.Xplorf.cloud.OwnCloudFileSystem
import com.elnerel.Xplorf.cloud.PCloudFileSystem
import com.elnerel.Xplorf.cloud.SugarSyncRoot
import com.elnerel.Xplorf.cloud.WebDeFileSystem
import com.elnerel.Xplorf.cloud.YandexDisk
import com.elnerel.Xplorf.http.OneDriveFileSystem
import com.elnerel.Xplorf.cloud3.GmxFileSystem
import com.elnerel.Xplorf.cloud3.MagentaFileSystem
import com.elnerel.Xplorf.cloud3.WebDavFileSystem
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import java.io.IOException
import java.io.OutputStream

/**
 * The saved list holds uris rather than server objects. Servers are rebuilt from them whenever the
 * root is listed or a uri is looked up.
 */
open class CloudFileSystem(app: App) : ServerFileSystemWithSavedServers<HttpEntry>(app, "CloudStorage") {
    override val typeName: String = "Clouds"
    override val scheme: String = "cloud"

    // callbacks kept per server uri
    private val cache = ServerFileSystem.CallbackMap()

    /**
     * Menu action that opens the WebDAV edit dialog for a server, or for a new one when server is
     * null.
     */
    inner class EditServerOperation : ServerFileSystemWithSavedServers.ServerAction(R.string.edit_server, "ServerEditOperation") {
        override fun applyToServer(pane: Pane, server: ServerEntry?, parent: MessageEntry?) {
            try {
                // If the dialog's window can't be attached, BadTokenException is swallowed and the
                // action does nothing.
                WebDavDialog(pane, server, parent)
            } catch (e: WindowManager.BadTokenException) {
            }
        }

        // Uses the server_edit_webdav layout, whose single extra field is the URL that
        // getExtraPath reports.
        private inner class WebDavDialog(pane: Pane, serverEntry: ServerEntry?, parentEntry: MessageEntry?)
            : EditServerDialog(pane, serverEntry, parentEntry, this@EditServerOperation, R.layout.server_edit_webdav) {
            /**
             * Returns null until initSpecificPart has bound urlField.
             */
            override fun getExtraPath(): String? = urlField?.let { getTrimmedText(it) }
            private var urlField: EditText? = null

            init {
                // The debug-log menu item exists only when a WebDavFileSystem is being edited. The
                // tester runs against the server returned by withLogger, whose log lines go to the
                // tester's appendText.
                if (savedServer is WebDavFileSystem) {
                    addMenuItem(R.string.debug_log, 0, false) {
                        object : ServerTester<WebDavFileSystem>(R.string.debug_log) {
                            override fun getServer(): WebDavFileSystem =
                                (this@WebDavDialog.savedServer as WebDavFileSystem).withLogger(this::appendText)
                        }.run()
                    }
                }
            }

            /**
             * Binds the URL field and makes its edits trigger the dialog's onTextChanged handling.
             */
            override fun initSpecificPart(root: View, li: LayoutInflater, group: ViewGroup?) {
                urlField = root.find<EditText>(R.id.webdav_url).also {
                    it.afterTextChanged(onTextChanged)
                }
            }

            /**
             * The name field is applied after the base class has saved the new uri, so the stored
             * server's name matches the dialog.
             */
            override fun saveServer(newUrl: Uri) {
                super.saveServer(newUrl)
                savedServer?.name = getTrimmedText(nameField)
            }

            /**
             * The fragment part handed in by the base dialog is shown in the URL field.
             */
            override fun applyFragment(f: String?) {
                urlField?.setText(f)
            }

            /**
             * Builds a scheme-less uri ("://" plus the dialog's uri) and a throwaway server from
             * the saved server's own type creator. This needs savedServer to be a
             * WebDavFileSystem; otherwise the cast throws.
             */
            override fun testConnection() {
                val f = "://" + getUri()
                val creator = (savedServer as WebDavFileSystem).serverInfo.entryCreator
                val testServer = creator(this@CloudFileSystem, Uri.parse(f))
                // Lists the root once to check the connection; failures reach the dialog as
                // exceptions.
                testServer.listFiles(BaseFileSystem.DirListing(testServer))
            }
        }
    }

    /**
     * Last row of the root listing. Tapping it offers a popup of the server types to add.
     */
    private inner class AddServerEntry(app: App) :
        ActionEntry(this@CloudFileSystem, R.drawable.le_add, app.getString(R.string.add_server)) {
        override fun onClick(pane: Pane, view: View?) {
            view ?: return
            val browser = pane.browser
            // Unavailable types are skipped, but each item keeps its index in serverTypes as its
            // order. If the type at index 1 is unavailable, the item for index 2 still maps back
            // to serverTypes[2].
            val items = serverTypes.mapIndexedNotNull { i, type ->
                if (!type.isAvailable(app)) null else
                    PopupMenu.MenuItem2(pane.browser, type.code, type.name, i)
            }
            PopupMenu(browser, items, view, R.string.add_server) { _, item, _ ->
                addServerHost(pane, serverTypes[item.order].typeHost)
                true
            }
        }

        /**
         * Takes one of three routes: Google uses the system account chooser, Huawei uses its
         * sign-in intent, and all other types are created directly from "://host". Any exception
         * is only printed.
         */
        fun addServerHost(pane: Pane, hostName: String) {
            val f = "://$hostName"
            try {
                if (hostName == GoogleDriveFileSystem.serverInfo.typeHost) {
                    // Google accounts are picked by the system account chooser
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        // From Android M the newer chooser overload is used; older versions need
                        // the deprecated overload with the boolean argument. The picked account
                        // arrives in the browser's activity result under request code 11.
                        AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
                    else AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), true, null, null, null, null)
                    pane.browser.startActivityForResult(intent, 11)
                } else if (hostName == HuaweiDriveServer.serverInfo.typeHost) {
                    // The Huawei sign-in result returns under request code 16. Failure to start it
                    // is shown as a toast rather than passed to the outer catch.
                    val service = HuaweiDriveServer.getAuthService(app)
                    try {
                        pane.browser.startActivityForResult(service.signInIntent, 16)
                    } catch (e: Exception) {
                        pane.browser.showToast(e.messageOrClassName)
                    }
                } else {
                    // The uri has only a host, so createServer names the entry after its type. The
                    // uri is saved and persisted before the entry is shown, refreshed and opened.
                    val uri = Uri.parse(f)
                    val se = createServer(uri)
                    if (se != null) {
                        se.parent = parent
                        addUrl(uri)
                        savePrefs()
                        // Throws if this action entry has no parent. The outer catch then prints
                        // it after the uri has already been saved.
                        val dir = requireNotNull(parent)
                        pane.addEntries(dir, EntryList().apply { add(se) })
                        se.refresh(pane, false)
                        pane.goToDir(se)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Copies the saved uris under the lock, then builds servers outside it. A uri that fails to
     * build is removed and prefs are saved again, so it is dropped for good rather than on this
     * listing only.
     */
    private fun listServers(lister: BaseFileSystem.DirListing) {
        synchronized(getServers()) { getServers().toList() }.forEach { uri ->
            try {
                var c: ServerEntry? = createServer(uri)
                // a Google Drive entry without an account is unusable
                if (c is GoogleDriveFileSystem && c.uri?.userInfo == null)
                    c = null
                if (c == null)
                    throw IllegalStateException("Invalid cloud server: $uri")
                lister.addEntry(c)
            } catch (e: Exception) {
                App.log(e.messageOrClassName)
                e.printStackTrace()
                removeUrl(uri)
                savePrefs()
            }
        }
        // Added after every server, so the add action is always the last row.
        lister.addEntry(AddServerEntry(app))
    }

    /**
     * At a server's own root the path is just relativePath. For example, resolvePath(server,
     * "a/b") joins "" and "a/b", while a subdirectory prefixes its fullPath.
     */
    fun resolvePath(dir: DirEntry, relativePath: String): String {
        val dirPath = if (dir == findServer(dir)) "" else dir.fullPath
        return BaseFileSystem.joinPath(dirPath, relativePath)
    }

    /**
     * The server supplies the child entry, and its name is recorded in the parent's ChildNames.
     * parentDir must implement ChildNames, otherwise the cast fails and the error is rethrown as
     * IOException.
     */
    override fun createDirectory(parentDir: DirEntry, name: String): DirEntry {
        try {
            val c = requireServer(parentDir)
            val d = c.findChild(parentDir, name)
            (parentDir as ChildNames).childNames.add(name)
            return d
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException(e.messageOrClassName)
        }
    }

    /**
     * Returns false when no server owns the entry. On success the server's cached flag is set and
     * the name leaves the parent's set.
     */
    override fun delete(le: ListEntry, recursive: Boolean): Boolean {
        val c = findServer(le)
        if (c != null) {
            try {
                val deleted = c.deleteEntry(le)
                if (deleted) {
                    c.cached = true
                    (le.parent as? ChildNames)?.childNames?.remove(le.name)
                }
                return deleted
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw IOException(e.messageOrClassName)
            }
        }
        return false
    }

    @Throws(IOException::class)
    override fun reloadEntry(le: ListEntry) {
        // Asks the owning server to refresh this entry's metadata. requireServer fails when no
        // server owns it.
        requireServer(le).updateMetadata(le)
    }

    /**
     * Writes go straight to the owning server's stream; mode, mtime and totalLen are passed
     * through unchanged.
     */
    override fun createNewOutputStream(le: ListEntry, mode: String?, mtime: Long, totalLen: Long?): OutputStream =
        requireServer(le).openOutputStream(le, mode, mtime, totalLen)

    /**
     * False when no server owns parentDir; otherwise the server decides.
     */
    override fun exists2(parentDir: DirEntry, name: String): Boolean =
        findServer(parentDir)?.hasChild(parentDir, name) ?: false

    /**
     * Delete, create-dir and create-file permissions all follow the owning server's isWritable,
     * and are false when there is none.
     */
    override fun canDelete(de: DirEntry): Boolean = findServer(de)?.isWritable() ?: false
    override fun canCreateDir(parent: DirEntry): Boolean = findServer(parent)?.isWritable() ?: false
    override fun canCreateFile(de: DirEntry): Boolean = findServer(de)?.isWritable() ?: false
    override val isRemote: Boolean get() = true

    /**
     * The cached names and le.name change only after the server reports the rename succeeded. A
     * false result leaves both untouched.
     */
    override fun renameEntry(le: ListEntry, newName: String): Boolean {
        try {
            val c = requireServer(le)
            if (c.rename(le, newName)) {
                (le.parent as? ChildNames)?.childNames?.let { ch ->
                    ch.remove(le.name)
                    ch.add(newName)
                }
                le.name = newName
                return true
            }
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException(e.messageOrClassName)
        }
        return false
    }

    /**
     * Both ends must resolve to servers, or requireServer fails before anything is checked.
     */
    override fun moveTo(le: ListEntry, newParent: DirEntry, newName: String?): Boolean {
        requireServer(le).let { c ->
            val nc = requireServer(newParent)
            // Moves are allowed only within the same server; otherwise false is returned without
            // calling the server.
            if (c.sameServer(nc)) {
                try {
                    // A true result from canMoveTo is taken as the move having happened. The name
                    // is moved into newParent's set, renamed to newName when one is given.
                    if (c.canMoveTo(le, newParent, newName)) {
                        val oldParent = le.parent
                        if (oldParent is ChildNames) {
                            val oldName = le.name
                            oldParent.childNames.remove(oldName)
                            (newParent as ChildNames).childNames.add(newName ?: oldName)
                        }
                        return true
                    }
                } catch (e: IOException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e.messageOrClassName)
                }
            }
        }
        return false
    }

    /**
     * A server entry itself can't be renamed through here, even on a writable server.
     */
    override fun canRename(le: ListEntry): Boolean = le !is ServerEntry && findServer(le)?.isWritable() == true
    fun canShare(le: ListEntry): Boolean = findServer(le)?.canShare(le) ?: false
    /**
     * Movability depends only on the entry's type, not on server permissions; moveTo enforces the
     * same-server rule.
     */
    override fun canMove(le: ListEntry): Boolean = le is ServerFileSystem.ServerProvider && le !is ServerEntry
    override fun isFileOrDirectory(le: ListEntry): Boolean = findServer(le) != null && super.isFileOrDirectory(le)

    /**
     * The root lists saved servers. Any other directory is listed by its server.
     */
    override fun listDirectory(lister: BaseFileSystem.DirListing) {
        val p = lister.parentDir
        try {
            if (p is CloudRootEntry) {
                listServers(lister)
            } else {
                val entry = p as ServerFileSystem.ServerProvider
                val c = entry.server
                // Only when listing a server's own root is the lister emptied first.
                if (c == p) {
                    lister.entries.clear()
                }
                c.resetText()
                // Archive entries are added after the server's files, so they also end up in the
                // name set filled below.
                c.listFiles(lister)
                c.addArchiveEntries(lister)
                // remember listed names for later existence checks
                (entry as? ChildNames)?.childNames?.let { names ->
                    names.clear()
                    lister.entries.forEach { names.add(it.name) }
                }
            }
        } catch (e: BaseFileSystem.FileSystemException) {
            // File-system errors go to the caller. Others are handed to the lister and, unless
            // listing was cancelled, shown as the server entry's text.
            throw e
        } catch (e: Exception) {
            lister.handleListingError(e)
            if (!lister.isCancelled) {
                val se: ServerEntry? = findServer(p)
                se?.setText2(e.messageOrClassName)
            }
        }
    }

    fun canAddFiles(de: DirEntry): Boolean = findServer(de)?.isWritable() ?: false
    /**
     * The root listing is fixed to the saved servers, so it can't be edited; isNotRoot gives the
     * same answer to callers.
     */
    override fun canEdit(de: DirEntry): Boolean = de !is CloudRootEntry
    fun isNotRoot(de: DirEntry): Boolean = de !is CloudRootEntry

    /**
     * Chooses a re-login route by server type. Page-based logins open a dialog; Google and Huawei
     * hand off to the browser activity. Only a plain WebDavFileSystem reopens the edit dialog,
     * while its subclasses fall back to the base handling with the server entry.
     */
    override fun onInvalidName(e: BaseFileSystem.InvalidNameException, pane: Pane, de: DirEntry) {
        val se = findServer(de)
        when (se) {
            is BoxFileSystem -> se.showLoginDialog(BoxFileSystem.LoginPane(pane, se), pane, false)
            is AmazonDrive -> se.showLoginDialog(AmazonLoginPage(pane, se), pane, false)
            is DropboxFileSystem -> se.showLoginDialog(DropboxLoginPage(pane, se), pane, false)
            is YandexDisk -> se.showLoginDialog(YandexLoginPage(pane, se), pane, false)

            is GoogleDriveFileSystem -> se.launchPendingIntent(pane.browser)
            is HuaweiDriveServer -> se.signIn(pane.browser)

            is OneDriveFileSystem -> se.showLoginDialog(OneDriveLoginPage(pane, se), pane, false)
            is PCloudFileSystem -> se.showLoginDialog(PCloudFileSystem.PCloudLoginPane(pane, se), pane, false)
            is WebDavFileSystem -> if (se.javaClass == WebDavFileSystem::class.java) EditServerOperation().runEntry(pane.browser, pane, null, se, false) else super.onInvalidName(e, pane, se)

            else -> super.onInvalidName(e, pane, se ?: de)
        }
    }

    /**
     * Returns null for an unknown host. A creator failure becomes IllegalStateException naming the
     * host. The entry's name comes from the uri fragment, then the type's name, then "".
     */
    private fun createServer(uri: Uri): HttpEntry? {
        val server = serverTypes.firstOrNull { it.typeHost == uri.host }?.let { st ->
            try {
                st.entryCreator(this, uri)
            } catch (e: Exception) {
                e.printStackTrace()
                throw IllegalStateException("Server can't be created: ${uri.host}")
            }
        }
        if (server != null)
            server.name = uri.fragment ?: server.serverInfo?.name ?: ""
        return server
    }

    /**
     * Unlike createServer, an unknown host throws IOException and the created entry's name is left
     * as the creator set it.
     */
    override fun createServerEntryFromUri(uri: Uri): ServerEntry {
        val type = uri.host
        val st = serverTypes.firstOrNull { it.typeHost == type } ?: throw IOException("Cloud server not found: $type")
        return st.entryCreator(this, uri)
    }

    /**
     * Never deletes by name; deletion goes through delete with the entry.
     */
    override fun deleteFile(parent: DirEntry, name: String, isDir: Boolean): Boolean = false

    /**
     * Removing the saved uri and its callback under one lock keeps the two in step.
     */
    override fun removeUrl(uri: Uri) {
        synchronized(cache) {
            super.removeUrl(uri)
            cache.remove(uri)
        }
    }

    /**
     * If the server has no uri after the replacement, the removed callback is dropped rather than
     * re-stored. Otherwise accept tells it the new uri before it is stored under that key.
     */
    override fun replaceServer(se: ServerEntry, cb: () -> Unit) {
        synchronized(cache) {
            // the cached callback moves over to the replacement's uri
            val old = cache.remove(se.uri)
            super.replaceServer(se, cb)
            val uri = se.uri ?: return
            old?.let {
                it.accept(uri)
                cache[uri] = it
            }
        }
    }

    /**
     * Only saved uris with the same host are turned into entries, lazily, and the first whose
     * authority equals uri's wins. Uris differing only in user info don't match. Each call builds
     * a new entry.
     */
    override fun findServer(uri: Uri): ServerEntry? = synchronized(getServers()) {
        val host = uri.host
        getServers().filter { it.host == host }
            .asSequence()
            .map(::createServerEntryFromUri)
            .firstOrNull { it.uri?.authority == uri.authority }
    }

    /**
     * Saves the uri only when a server was built. A creator failure propagates as
     * IllegalStateException without saving.
     */
    fun addServer(url: Uri): HttpEntry? {
        val c = createServer(url)
        if (c != null) {
            addUrl(url)
            savePrefs()
        }
        return c
    }

    /**
     * Returns the callback stored for uri, making one with creator when there is none.
     */
    fun <T : ServerFileSystem.Callback> getOrCreateCallback(uri: Uri, creator: () -> T): T =
        cache.getOrCreate(uri, creator)

    open fun createRootEntry(): DirEntry = CloudRootEntry(this)

    /**
     * Besides the base rules, a name already present in the directory is rejected.
     */
    override fun isValidName(parent: DirEntry, name: String): Boolean =
            super.isValidName(parent, name) && !exists2(parent, name)

    companion object {
        // Array order sets the add-server popup order. Lookups take the first type whose typeHost
        // equals the uri's host.
        private val serverTypes: Array<HttpEntry.ServerInfo> = arrayOf(
            GoogleDriveFileSystem.serverInfo,
            HuaweiDriveServer.serverInfo,
            DropboxFileSystem.serverInfo,
            OneDriveFileSystem.serverInfo,
            YandexDisk.serverInfo,
            BoxFileSystem.serverInfo,
            WebDavFileSystem.serverInfo,
            AmazonDrive.serverInfo,
            GmxFileSystem.serverInfo,
            WebDeFileSystem.serverInfo,
            MagentaFileSystem.serverInfo,
            MediaFireFileSystem.serverInfo,
            PCloudFileSystem.serverInfo,
            SugarSyncRoot.serverInfo,
            OwnCloudFileSystem.serverInfo,
            IDriveFileSystem.getServerType()
        )
    }

    /**
     * Directory entries that keep their children's names. listDirectory refills the set, and
     * create, delete, rename and move patch it.
     */
    interface ChildNames {
        val childNames: MutableSet<String>
    }

    /**
     * Recognised by type in listDirectory, canEdit and isNotRoot as the list of saved servers.
     */
    protected open class CloudRootEntry(fs: BaseFileSystem) : MessageEntry(fs) {
        init {
            setIconRes(R.drawable.le_cloud)
        }
    }
}
