/*
 * Exposes SFTP servers and their remote directories to the file browser. The root entry lists
 * saved server URIs plus an add-server action, and any other directory is read through its
 * server's session, with each remote name turned into a directory, symlink, special or plain file
 * entry. File operations (rename, move, delete, mkdir, stat, chmod, streaming) resolve the entry's
 * server with requireServer or findServer and call its sftp client on the entry's full path.
 * Host-key errors lead to a confirmation dialog and invalid-name errors to a passphrase prompt,
 * and both refresh the server afterwards. Nested classes supply the shell dialog with its pty
 * channel, and a server edit dialog that adds an optional private key to the saved URI.
 */
package com.elnerel.Xplorf.FileSystem.sftp

import android.widget.EditText
import android.text.InputType
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import com.ralrevel.FingerprintAuth
import com.ralrevel.PopupMenu
import com.ralrevel.ProgressOutputStream
import com.ralrevel.MimeTypes
import com.selrevan.util.Cancelable
import com.selrevan.util.afterTextChanged
import com.selrevan.util.createAsyncTask
import com.selrevan.util.toBase64
import com.selrevan.util.getDisplayName
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.hasFlag
import com.selrevan.util.postDelayedCancellable
import com.selrevan.ssh.PtyChannel
import com.selrevan.ssh.Session
import com.selrevan.ssh.SftpClient
import com.selrevan.ssh.SshKey
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.FileSystemBackend
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerChildEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerDirectory
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerFile
import com.elnerel.Xplorf.GetContent
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.ShellDialog
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.SymbolicLinkFile
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import com.elnerel.Xplorf.utils.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Saved server URIs are kept under the "SftpServers" key passed to the base class, and listRoots
 * and listFiles return null.
 */
class SftpFileSystem(app: App) : ServerFileSystemWithSavedServers<SftpFile>(app, "SftpServers"), FileSystemBackend {
    override val scheme = "sftp"
    override val displayName: String = "SFTP"
    override fun listRoots(): List<FileSystemBackend.IndexedName>? = null
    override fun listFiles(): List<FileSystemBackend.IndexedName>? = null

    /**
     * Adds one SftpFile per saved URI while holding the lock on the list from getServers, then
     * appends the add-server action last. That action opens ServerEditOperation in add mode with
     * the root entry as its target.
     */
    private fun addServerEntries(lister: DirListing) {
        synchronized(getServers()) {
            for (uri in getServers()) lister.addEntry(SftpFile(this).apply { applyUri(uri) })
        }
        lister.addEntry(AddServerOperation(this) { pane, parent -> ServerEditOperation(true).applyToServer(pane, null, parent as SftpRootEntry)})
    }

    /**
     * Reads one remote directory. For a link, readLink gives the target text and stat follows it.
     * If the followed attributes still report a link, the name is skipped. If either call throws,
     * canonicalPath supplies the target text instead, and the name is skipped only when that also
     * fails.
     */
    private fun listDirectory(lister: DirListing, parent: DirEntry) {
        // Server entries themselves skip the check. Anything below them throws IndexRangeException
        // when checkSshVersion's condition holds.
        if (parent !is SftpFile) checkSshVersion()
        // If no server matches this entry, the listing is empty and no error is raised.
        val server = findServer(parent) ?: return
        // The session returned by connect(false) serves every remote call in this loop.
        val session = server.connect(false)
        for (f in session.readDir(parent.fullPath)) {
            val fileName = f.name
            var fa = f.attrs
            // A name starting with a dot is flagged busy, so ".profile" gets busy = true.
            val isBusy = fileName[0] == '.'
            // Dot-names are dropped only when all of these hold: the listing is recursive, it has
            // a filter, and showHidden is off. Otherwise they are kept and flagged busy.
            if (lister.isRecursive && isBusy && lister.hasFilter && !app.config.showHidden) continue
            var link: String? = null
            if (fa.isLink()) {
                val dirPath = lister.path
                try {
                    // No separator is inserted between lister.path and fileName, so lister.path
                    // must already end with one.
                    link = session.readLink(dirPath + fileName)
                    // fa is replaced by the target's attributes, so the directory test, size and
                    // permissions below describe the target and not the link.
                    fa = session.stat(dirPath + fileName)
                    if (fa.isLink()) continue
                } catch (e: IOException) {
                    try {
                        // When reading or following the link failed, the canonical path stands in
                        // as the link text, and fa keeps the link's own attributes.
                        link = session.canonicalPath(dirPath + fileName)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        continue
                    }
                }
            }
            // mtime is in seconds, so 1700000000 becomes 1700000000000 milliseconds.
            val lastModified = fa.mtime * 1000L
            val le: ListEntry = if (fa.isDir()) {
                // The "." and ".." names are filtered only in the directory branch.
                if (fileName == "." || fileName == "..") continue
                if (link == null)
                    SftpDirEntry(server, fa.permissions, lastModified)
                else
                    SymlinkDirEntry(server, fa.permissions, link, lastModified)
            } else {
                // app.mapExtension may remap the extension before its mime type is looked up. That
                // mime type also decides whether the file becomes a SpecialEntry.
                val mimeType = app.mapExtension(fileExtensionLowerCase(fileName)).let { MimeTypes.INSTANCE.mimeForExtension(it) }
                when {
                    // The branch order matters: a symlinked file stays a SymlinkFileEntry even
                    // when its mime type is a supported image.
                    link != null -> SymlinkFileEntry(server, fa.permissions, link)
                    lister.isImageSupported(mimeType) -> SpecialEntry(server, fa.permissions)
                    else -> FileEntry(server, fa.permissions)
                }.also {
                    it.setMimeType(mimeType)
                    it.setSize(fa.size)
                    it.setTime(lastModified)
                }
            }
            le.busy = isBusy
            // The constructors pass an empty name; the real name is set here through
            // addNamedEntry.
            lister.addNamedEntry(le, fileName)
        }
        // Archive entries from the server are appended after all the remote names.
        server.addArchiveEntries(lister)

    }

    /**
     * Dispatches on the parent. The root entry lists saved servers, and anything else lists remote
     * contents. A server entry (SftpFile) additionally logs an "SFTP" event, clears its second
     * text line and may get the shell action.
     */
    override fun listDirectory(lister: DirListing) {
        val parent = lister.parentDir
        try {
            when (parent) {
                is SftpRootEntry -> {
                    parent.resetText()
                    addServerEntries(lister)
                }
                else -> {
                    listDirectory(lister, parent)
                    if (parent is SftpFile) {
                        app.logEvent("SFTP", null)
                        parent.setText2(null)
                        // The shell action is offered only when the listing has a filter (a pane's
                        // listing) and a browser is open.
                        lister.filter?.let { filter ->
                            lister.addEntry(
                                ShellMenuAction(
                                    this,
                                    app.browser ?: return@let,
                                    parent
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // handleListingError sees every exception first. After that, an IOException whose
            // cause is a FileSystemException is rethrown as that cause.
            lister.handleListingError(e)
            if (e is IOException && e.cause is BaseFileSystem.FileSystemException)
                throw e.cause as BaseFileSystem.FileSystemException

            // The error text becomes a message entry's second line unless the listing was
            // cancelled.
            if (parent is MessageEntry && !lister.cancelStatus.isCancelled) parent.setText2(e.messageOrClassName)
            // Apart from the unwrapped cause above, only FileSystemException leaves this method;
            // other exceptions end here once reported.
            if (e is BaseFileSystem.FileSystemException) throw e
        }
    }

    fun createRootEntry(): DirEntry = SftpRootEntry(this)

    /**
     * Neither the root nor a server entry can be renamed, and isFileOrDirectory reuses this test.
     */
    override fun canRename(le: ListEntry): Boolean = le !is SftpRootEntry && le !is SftpFile

    override fun renameEntry(le: ListEntry, newName: String): Boolean {
        // pathPrefix + newName keeps the target in the same directory. renameEntry2 returns true
        // or throws, so the local name changes only after a rename that did not throw.
        val success = renameEntry2(le, le.pathPrefix + newName)
        if (success) le.name = newName
        return success
    }

    /**
     * Shared by rename and move: a single sftp rename from the entry's full path to path. Any
     * IOException propagates to the caller.
     */
    private fun renameEntry2(le: ListEntry, path: String): Boolean {
        val server = requireServer(le)
        val session = server.sftp
        session.rename(le.fullPath, path)
        return true
    }

    override fun moveTo(le: ListEntry, dir: DirEntry, newName: String?): Boolean {
        // A move is a rename to dir's child path, keeping the old name when newName is null.
        return renameEntry2(le, dir.childPath(newName ?: le.name))
    }

    /**
     * Existence is tested with a stat on the child path. A successful stat means present, while an
     * IOException or a missing server means absent.
     */
    override fun exists2(parentDir: DirEntry, name: String): Boolean {
        return try {
            val server = findServer(parentDir)
            if (server != null) {
                server.sftp.stat(parentDir.childPath(name))
                true
            } else
                false
        } catch (e: IOException) {
            false
        }
    }

    /**
     * After the base checks, a name is valid only if stat throws, so existing names are rejected.
     * If findServer returns null, the safe calls yield null without throwing, so the name is
     * reported invalid.
     */
    override fun isValidName(parent: DirEntry, name: String): Boolean {
        if (!super.isValidName(parent, name)) return false
        return try {
            findServer(parent)?.sftp?.stat(parent.childPath(name))
            false
        } catch (e: IOException) {
            true
        }
    }

    override fun canDelete(de: DirEntry): Boolean {
        val parent = de
        // The root never qualifies, and neither does any entry without ModeProvider. Others need
        // mode.hasFlag(146).
        return parent !is SftpRootEntry && parent is ModeProvider && parent.mode.hasFlag(146)
    }

    override fun canEdit(de: DirEntry): Boolean = de !is SftpRootEntry

    /**
     * Creating a directory uses the same mode test as deleting.
     */
    override fun canCreateDir(de: DirEntry): Boolean = canDelete(de)

    override fun canPaste(de: DirEntry): Boolean = de !is SftpRootEntry

    fun canEditAttributes(le: ListEntry): Boolean = false

    override val isRemote: Boolean get() = true

    override fun hasContent(le: ListEntry): Boolean = true

    override fun exists(le: ListEntry): Boolean {
        return false
    }

    override fun isFileOrDirectory(le: ListEntry): Boolean {
        // Returns true exactly for the entries that canRename accepts.
        return if (le is SftpRootEntry) false else canRename(le)
    }

    /**
     * The index i is ignored, and the stream always starts at offset 0.
     */
    override fun openInputStreamAt(le: ListEntry, i: Int): InputStream = openStreamFromPosition(le, 0L)

    /**
     * The session's get starts at startPosition, so 4096 skips the first 4096 bytes.
     */
    override fun openStreamFromPosition(le: ListEntry, startPosition: Long): InputStream {
        val server = requireServer(le)
        val session = server.sftp
        val input = session.get(le.fullPath, startPosition)
        return input
    }

    override fun createNewOutputStream(le: ListEntry, name: String?, fileSize: Long, lastModified: Long?): OutputStream {
        val server = requireServer(le)
        // With a name, the stream writes that child of le; without one, it writes le itself.
        val path = name?.let { le.childPath(it) } ?: le.fullPath
        val session = server.sftp
        // mode 0 overwrites an existing file
        val os = session.put(path, 0, 0L, null)
        // The timestamp is applied only after super.close has closed the upload stream. An
        // IOException from that step is swallowed, so close still succeeds. A null lastModified is
        // passed as -1, which resets the times.
        return object: ProgressOutputStream(os) {
            override fun close() {
                super.close()
                try {
                    applyTimestamp(server.sftp, path, lastModified ?: -1L)
                } catch (e: IOException) {
                }
            }
        }

    }

    override fun delete2(le: ListEntry, expectedSize: Boolean): Boolean {
        val s = requireServer(le)
        s.sftp.run {
            val path = le.fullPath
            // Selectable entries are removed with rmdir, and all others with rm.
            if (le.isSelectable) rmdir(path) else rm(path)
        }
        return true
    }

    override fun deleteFile(parent: DirEntry, name: String, expectedSize: Boolean): Boolean {
        // Removal by name uses rm only.
        requireServer(parent).sftp.rm(parent.childPath(name))
        return true
    }

    override fun hasMetadata(le: ListEntry): Boolean = false

    override fun createDirectory(parentDir: DirEntry, name: String): DirEntry {
        val path = parentDir.childPath(name)
        val s = requireServer(parentDir)
        val session = s.sftp
        // A failed mkdir is ignored, and the stat that follows decides the outcome. If the path
        // exists, for example because it was already there, its permissions are used; otherwise
        // stat's error propagates.
        try {
            session.mkdir(path)
        } catch (e: IOException) {
        }
        val fa = session.stat(path)
        // The returned entry gets time 0, not the server's mtime.
        return SftpDirEntry(s, fa.permissions, 0L)
    }

    override fun getAttributes(le: ListEntry): FileSystemBackend.FileAttributes {
        val s = requireServer(le)
        val fa = s.sftp.stat(le.fullPath)
        val fm = FileSystemBackend.FileAttributes()
        // The permissions are masked with 0xfff, so 0x81a4 becomes 0x1a4.
        fm.mode = fa.permissions and 0xfff
        return fm
    }

    override fun fillAttributes(le: ListEntry, attr: FileSystemBackend.FileAttributes, isDir: Boolean) {
        val s = requireServer(le)
        // Only attr.mode is written, through chmod on the entry's full path.
        s.sftp.chmod(attr.mode, le.fullPath)
    }

    /**
     * Asks for the private key's passphrase; cb gets the text entered when OK is pressed. With
     * showPass set, the text is shown as typed.
     */
    fun createPasswordDialog(browser: Browser, title: CharSequence?, msg: CharSequence?, showPass: Boolean, cb: (String) -> Unit): BaseDialog =
        showPasswordDialog(browser, R.drawable.le_sftp, title ?: displayName, msg, showPass, cb)

    /**
     * Runs only when a server owns de. The title names the private key for an SshException and the
     * directory otherwise. purpose is 3 or 4 (7) when a fingerprint is stored, and 1 or 4 (5) when
     * it is not.
     */
    override fun onInvalidName(e: BaseFileSystem.InvalidNameException, pane: Pane, de: DirEntry) {
        val se = findServer(de) ?: return

        val title = if (e is SftpFile.SshException)
            app.getString(R.string.key_is_encrypted, se.privateKeyName)
        else
            de.displayName

        val fingerprint = se.fingerprint
        val purpose = (if (fingerprint != null) 3 else 1) or 4
        object : FingerprintAuth(pane.app, "sftp_servers") {
            override fun onResult(res: String?, newKey: Boolean) {
                // The returned text becomes the passphrase, and the server is refreshed so its
                // listing is tried again with it.
                se.usePassphrase(res)
                se.refresh(pane, false)
            }

            override fun onError(err: CharSequence) {
                pane.browser.showError(err)
            }

            override fun onEncrypted(value: ByteArray?) {
                // The value from the dialog is kept on the server entry through storeFingerprint.
                se.storeFingerprint(value)
            }

        }.showDialog(app, pane.browser, R.drawable.le_sftp, title, purpose, fingerprint)
    }

    override fun showListingError(pane: Pane, c: DirEntry, e: Exception) {
        // e.unknown picks a new-key or changed-key message, and a changed key also gets a warning
        // line in front. Only Yes adds the key and refreshes; Cancel leaves the listing failed.
        // All other errors go to the base handler.
        if (e is SftpFile.HostKey) {
            // The cast requires a HostKey error to come only from a server entry; any other entry
            // type throws ClassCastException here.
            c as SftpFile
            val msg = if (e.unknown) R.string.confirm_server_key else R.string.server_key_changed
            val dlg = BaseDialog(pane.browser, 0, msg)
            var text = app.getString(R.string.ssh_fingerprint, e.keyType, c.host, e.fingerPrint) + "\n" + app.getString(R.string.sure_to_connect_)
            if (!e.unknown) text = "WARNING: The identification key of server changed since last time you connected there!\n\n$text"
            dlg.setMessage(text)
            dlg.setPositiveButton(R.string.TXT_YES) {
                c.addHostKey(e)
                c.refresh(pane, false)
            }
            dlg.setNegativeButton(R.string.cancel, null)
            dlg.show()
        } else
            super.showListingError(pane, c, e)
    }

    /**
     * Passes a null path, so no cd command is sent after the shell opens.
     */
    private class ShellMenuAction(fs: BaseFileSystem, private val browser: Browser, private val se: SftpFile) :
        ActionEntry(fs, R.drawable.le_ssh_shell, se.app.getString(R.string.ssh_shell)) {
        override val sortIndex: Int = 20

        override fun onClick(pane: Pane, view: View?) {
            SshShellOperation.start(browser, se, null)
        }
    }

    /**
     * runOnEntry ignores le and opens the shell at the path fixed when the operation was built.
     */
    class SshShellOperation(private val se: SftpFile, private val path: String?) : Operation(R.drawable.ssh_shell, R.string.ssh_shell, "SshShellOperation") {
        override fun runOnEntry(browser: Browser, srcPane: Pane, pane: Pane?, le: ListEntry, allSelected: Boolean) {
            start(browser, se, path)
        }

        companion object {
            /**
             * Shows the dialog first. It then connects and builds the pty channel on
             * Dispatchers.IO, and back in the dialog's scope attaches the channel and sends the
             * cd. Any exception is appended to the dialog as colored text and also shown as an
             * error.
             */
            fun start(browser: Browser, se: SftpFile, path: String?) {
                val dialog = ShellDialog(browser, se.app, R.drawable.ssh_shell, "${se.displayName} - Shell")
                val okButtonCaption = dialog.app.getString(R.string.ssh_shell)
                dialog.showHelp(browser, okButtonCaption, R.drawable.ssh_shell, "ssh")
                // "Connecting..." is printed only when the entry has no session yet.
                if (se.session == null) dialog.appendText("Connecting...\n")
                dialog.launch {
                    try {
                        val channel = withContext(Dispatchers.IO) {
                            se.connect(false)
                            // connect runs just above. If session is still null, !! throws and the
                            // catch below reports it.
                            val session = se.session!!
                            // The terminal width comes from the view; the height is fixed at 25
                            // rows.
                            // The dialog's text view has no column count of its own; a VT100 line is 80 wide.
                            ShellChannelImpl(browser, dialog, session, 80, 25)
                        }
                        dialog.attachProcess(channel)
                        // The double quotes keep a path containing spaces as a single argument to
                        // cd.
                        path?.let { channel.sendString("cd \"$it\"\n") }
                    } catch (e: Exception) {
                        val msg = e.messageOrClassName
                        val ss = SpannableString(msg)
                        // The span covers the whole message, from 0 to its length.
                        ss.setSpan(ForegroundColorSpan(0xffff0000.toInt()), 0, ss.length, 0)
                        dialog.appendText(ss)
                        browser.showError(msg)
                    }
                }
            }
        }
    }

    /**
     * Links a pty channel to ShellDialog. Output bytes go straight to appendOutput, and commands
     * are sent on Dispatchers.IO. close also tells the dialog the process finished, while
     * onDismiss only closes the channel.
     */
    private class ShellChannelImpl(private val browser: Browser, val dialog: ShellDialog, s: Session, cols: Int, rows: Int) :
        PtyChannel(s, cols, rows), ShellDialog.CommandSink {
        /**
         * The session channel opens as soon as the object is built, and start builds it inside
         * withContext(Dispatchers.IO).
         */
        init { openChannel("session") }

        /**
         * The version check runs before every send. On IndexRangeException the channel is closed
         * and showDonation appears instead of sending. An IOException during the send only prints
         * a stack trace.
         */
        override fun sendString(s: String) {
            try {
                checkSshVersion()
                dialog.launch(Dispatchers.IO) {
                    try {
                        sendRaw(s)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: BaseFileSystem.IndexRangeException) {
                close()
                Browser.showDonation(browser, 3, R.drawable.le_sftp, "Sftp")
            }
        }

        /**
         * Reaches PtyChannel's sendString directly, so the check in the override above is not
         * repeated.
         */
        private fun sendRaw(s: String) {
            super.sendString(s)
        }

        override fun close() {
            super.close()
            // The finished notice is posted through postDelayedCancellable, not called directly.
            postDelayedCancellable { dialog.onProcessFinished() }
        }

        override fun onDismiss() {
            super.close()
        }

        override fun writeRaw(b: ByteArray, offset: Int, len: Int) = dialog.appendOutput(b, offset, len)
    }

    /**
     * add picks the title string. A BadTokenException raised while building the dialog is ignored,
     * so no dialog appears.
     */
    inner class ServerEditOperation(add: Boolean) : ServerFileSystemWithSavedServers.ServerAction(if (add) R.string.add_server else R.string.edit_server, "ServerEditOperation") {

        override fun applyToServer(pane: Pane, c: ServerEntry?, d: MessageEntry?) {
            try {
                ServerEditDialog(pane, c, d)
            } catch (e: WindowManager.BadTokenException) { }
        }

        /**
         * Adds a private-key button to the generic server dialog. The key is held as base64 text
         * with a display name and written into the URI as query parameters.
         */
        inner class ServerEditDialog(pane: Pane, c: ServerEntry?, d: MessageEntry?) : EditServerDialog(pane, c, d, this@ServerEditOperation) {
            private lateinit var pkButton: Button
            var privateKey: String? = null
                private set
            var keyName: String? = null
                private set

            init {
                showHelp(pane.browser, "SSH Protocol", R.drawable.ssh_shell, "ssh")
                userField.hint = null
                // Editing the password drops any selected key, so a password and a key are not
                // kept together.
                passwordField.afterTextChanged { clearPrivateKey() }

                // A saved server loads its stored key and key name; a new server starts without
                // one.
                if (savedServer?.uri != null) {
                    with(savedServer as SftpFile) {
                        privateKey = this.privateKeyParam
                        keyName = privateKeyName
                    }
                }
                updateButtonText()
            }

            private fun updateButtonText() {
                if (privateKey != null) pkButton.text = keyName else pkButton.setText(R.string.select_file)
            }

            /**
             * Without a key, the base URI is returned unchanged. With one, "://" is prefixed so
             * Uri can parse it, the pk and pk_name query parameters are appended, and the prefix
             * is stripped again, so "user@host" becomes "user@host?pk=...&pk_name=...".
             */
            override fun getUri(hidePassword: Boolean, withFragment: Boolean): String {
                val url = super.getUri(hidePassword, withFragment)
                return if (privateKey == null)
                    url
                else {
                    val uri = Uri.parse("://$url").buildUpon()
                    uri.appendQueryParameter("pk", privateKey)
                    keyName?.let {uri.appendQueryParameter("pk_name", it)}
                    uri.toString().substringAfter("://")
                }
            }

            override fun initSpecificPart(viewRoot: View, li: LayoutInflater, group: ViewGroup?) {
                // pkButton is lateinit and is read by updateButtonText in init, so this method
                // must run before that init block does. The inflated layout must contain a button
                // with id private_key.
                pkButton = li.inflate(R.layout.sftp_priv_key, group).findViewById(R.id.private_key)
                pkButton.setOnClickListener {
                    // Without a key, the button picks a key file; with one, it offers a popup to
                    // remove it.
                    if (privateKey == null) {
                        browser.showMessage("Select Private Key File (OpenSSH or PuTTY)")
                        browser.launchActivityForResult(Intent(app, GetContent::class.java)) { ok, intent ->
                            if (ok) {
                                try {
                                    val dataUri = intent?.data ?: throw FileNotFoundException()
                                    val cr = app.contentResolver
                                    val input = cr.openInputStream(dataUri) ?: throw FileNotFoundException()
                                    // use closes the stream even when readKey throws. Any failure,
                                    // including a missing data URI or stream, is shown as an error
                                    // message.
                                    input.use { kp ->
                                        val key = SshKey.readKey(kp)
                                        setPrivateKey(key, cr.getDisplayName(dataUri))
                                    }
                                } catch (e: Exception) {
                                    browser.showError(e.messageOrClassName)
                                }
                            }
                        }
                    } else {
                        // Choosing the popup's item clears the key.
                        PopupMenu(context, true) { _, _, _ ->
                            clearPrivateKey()
                            true
                        }.apply {
                            addIconItem(R.drawable.op_delete, R.string.remove, R.string.remove)
                            showAt(it)
                        }
                    }
                }
            }

            override fun saveServer(newUrl: Uri) {
                super.saveServer(newUrl)
                // After the base class saves, the saved entry is refreshed in the pane.
                savedServer?.let { pane.refreshEntry(it) }
            }

            /**
             * Connects with a temporary SftpFile built from the current fields, then stats its
             * path. On InvalidNameException it asks for a passphrase and starts a new test with
             * the entered text. Other errors show the result and close. Success records "Server
             * OK".
             */
            inner class ConnectTest(browser: Browser) : ServerTestDialog(browser) {
                override fun createDialog(): Cancelable = startTest(null)

                private fun startTest(pass: String?): Cancelable {
                    return createAsyncTask({
                        // hidePassword is false, so the test connects with the password as typed.
                        val uriS = "://${getUri(false, false)}"
                        val tst = SftpFile(this@SftpFileSystem).apply { applyUri(Uri.parse(uriS)) }
                        pass?.let { tst.usePassphrase(it) }
                        tst.connect(true).stat(tst.fullPath)
                    }, {
                        App.log("SSH test cancel")
                    }, { error: Exception ->
                        if (error is BaseFileSystem.InvalidNameException) {
                            setResult(true, error.messageOrClassName)
                            val keyErr = if (error is SftpFile.SshException) app.getString(R.string.key_is_encrypted, keyName) else null
                            createPasswordDialog(this@ServerEditDialog.browser, keyErr, null, true)  { showPass ->
                                startTest(showPass)
                            }.setOnDismissListener {
                                // If getDialog() returns null when the prompt closes, this dialog
                                // is dismissed and the recorded failure is shown.
                                if (getDialog() == null) {
                                    dismiss()
                                    showResult()
                                }
                            }
                        } else {
                            setResult(true, error.messageOrClassName)
                            showResult()
                            dismiss()
                        }
                    }, {
                        setDialog(null)
                    }, false, "SSH test", null, {
                        setResult(false, "Server OK")
                        showResult()
                        dismiss()
                    }
                    )
                }
            }

            override fun startServerTest() {
                ConnectTest(browser)
            }

            /**
             * Left empty; tests run through startServerTest instead.
             */
            override fun testConnection() {}

            fun clearPrivateKey() {
                if (privateKey != null) {
                    privateKey = null
                    keyName = null
                    updateButtonText()
                }
            }

            fun setPrivateKey(kp: SshKey, displayName: String?) {
                val buf = kp.encode()
                // The password is cleared before privateKey is set. If the listener fires on this
                // change, clearPrivateKey still sees the old key and cannot wipe the new one.
                passwordField.setText(null)
                privateKey = buf.toBase64(false, false, true)
                keyName = displayName
                updateButtonText()
            }
        }
    }

    /**
     * Message entry that shows the server list, marked with the SFTP icon.
     */
    private class SftpRootEntry(fs: BaseFileSystem) : MessageEntry(fs) {
        init {
            setIconRes(R.drawable.le_sftp)
        }
    }

    /**
     * Carries the permission bits from a listing; canDelete and canCreateDir read them.
     */
    interface ModeProvider {
        val mode: Int
    }

    /**
     * A directory entry offers a shell operation that starts at its own full path.
     */
    private class SftpDirEntry(private val se: SftpFile, override val mode: Int, lastModified: Long) : ServerChildEntry(se, lastModified), ModeProvider {
        override val operations: Array<Operation>? get() {
            return arrayOf(SshShellOperation(se, fullPath))
        }
    }

    /**
     * The empty name is replaced through addNamedEntry when the entry is listed.
     */
    private class FileEntry(se: ServerEntry, override val mode: Int) : ServerFile(se, ""), ModeProvider

    private class SymlinkDirEntry(private val se: SftpFile,
                          override val mode: Int,
                          override val target: String,
                          lastModified: Long) : ServerChildEntry(se, lastModified), ModeProvider, SymbolicLinkFile {
        override fun setSubtitle(vh: PaneItemHolder, sequence: CharSequence?) {
            // If no subtitle is given, an arrow followed by the link target is shown.
            super.setSubtitle(vh, sequence ?: " \u2192 $target")
        }

        override val operations: Array<Operation>? get() {
            return arrayOf(SshShellOperation(se, fullPath))
        }
    }

    private class SymlinkFileEntry(se: ServerEntry, override val mode: Int, override val target: String) : ServerFile(se, ""), SymbolicLinkFile, ModeProvider

    /**
     * Used for files whose mime type the lister reports as a supported image.
     */
    private class SpecialEntry(se: ServerEntry, override val mode: Int) : ServerDirectory(se, ""), ModeProvider

    companion object {
        /**
         * Returns without writing when path has no parent. A time of -1 resets the times.
         * Otherwise milliseconds are cut to whole seconds as an Int, so 1700000000123 gives
         * 1700000000 for both arguments of setTimes.
         */
        private fun applyTimestamp(sftp: SftpClient, path: String, time: Long) {
            val dstPath = getParentPath(path) ?: return
            val attrs = sftp.stat(dstPath)
            attrs.setFlags(-1L)
            if (time == -1L)
                attrs.resetTimes()
            else {
                val t = (time / 1000L).toInt()
                attrs.setTimes(t, t)
            }
            sftp.setStat(path, attrs)
        }

        private fun checkSshVersion() {
            // Throws only when an enabled shop is reported and the level sum is below 3.
            // ShellChannelImpl catches this to close the channel.
            if (LicenseManager.isAnyShopEnabled() && LicenseManager.getLevelSum() < 3)
                throw BaseFileSystem.IndexRangeException(3, R.drawable.le_sftp)
        }
    }

}
