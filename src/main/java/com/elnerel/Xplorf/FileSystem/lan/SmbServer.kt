/*
 * Represents one SMB server entry in a pane, holding its credentials, a SecureServer found by a
 * scan, and an SmbSession opened on demand. applyUri loads cached credentials for a saved address.
 * setCredentials replaces the login and drops the session, and getSmbClient opens a new one when
 * next called. disconnect, which also runs when the entry leaves a pane, closes the session on a
 * separate thread.
 */
package com.elnerel.Xplorf.FileSystem.lan

import android.net.Uri
import com.ralrevel.SmbSession
import com.selrevan.util.pathNotNull
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import jcifs.smb.NtlmPasswordAuthentication as Auth
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import kotlin.concurrent.thread

class SmbServer(fs: LanFileSystem) : ServerEntry(fs) {
    private var creds: Credentials? = null
    private var smbClient: SmbSession? = null
        private set
    private var device: SecureServer? = null

    init {
        setIconRes(R.drawable.le_server_new)
    }

    constructor(fs: LanFileSystem, uri: Uri): this(fs) {
        applyUri(uri)
    }

    /**
     * Entries with a URI sort one place after the base index, e.g. a base of 3 becomes 4.
     */
    override val sortIndex: Int get() {
        val i = super.sortIndex
        return if (hasShareUri) i + 1 else i
    }

    /**
     * Synchronized so concurrent callers share one session. Without credentials it logs in with
     * Auth(null). The SMBv2 flag comes from isSmbV2Url and is true when there is no URI. The host
     * is the URI authority, or the entry name when there is no URI.
     */
    @Throws(IOException::class)
    fun getSmbClient() = synchronized(this) {
        smbClient ?: run {
            val auth = creds?.auth ?: Auth(null)
            val lanFs = fileSystem as LanFileSystem
            val v2 = uri?.let{ lanFs.isSmbV2Url(it)} ?: true
            SmbSession(uri?.let { ServerFileSystem.formatAuthority(it) } ?: name, auth, v2, 30, 30)
        }.also { smbClient = it }
    }

    /**
     * Clears the field first so getSmbClient opens a fresh session, then closes the old one off
     * the caller's thread.
     */
    fun disconnect() {
        smbClient?.also {
            smbClient = null
            thread(name = "SMB disconnect") { it.close() }
        }
    }

    fun getDevice() = device

    fun setDevice(d: SecureServer?) {
        device = d
    }

    val hasShareUri: Boolean get() = uri != null

    /** Path of the server's folder in the session, without slashes at the ends. */
    val connectionPath: String get() = uri?.path?.trim('/') ?: ""

    val isRootPath: Boolean get() = uri?.path.isNullOrEmpty() == true || uri?.path == "/"

    /**
     * When a device is set, its path goes in parentheses after the caller's text, or stands alone
     * if the text is null. Once a session exists, a URI with a fragment shows the authority plus
     * the path, minus one trailing slash. A protocol label is then appended: SMBv2 if the session
     * reports connected, otherwise SMB1.
     */
    override fun setSubtitle(vh: PaneItemHolder, subtitle: CharSequence?) {
        val deviceSubtitle = if (device != null) {
            val path = device?.path
            subtitle?.let{ String.format(Locale.ROOT, "%s (%s)", it, path)} ?: path
        } else subtitle

        val smb = smbClient
        val fullPath = if (smb != null) {
            val uri = this.uri
            val path = if (uri != null && uri.fragment != null) {
                // show the share's display name with its path instead
                (ServerFileSystem.formatAuthority(uri) + uri.pathNotNull).let {
                    if (it.endsWith("/")) it.substring(0,it.length -1) else it
                }
            } else deviceSubtitle
            val proto = if (smb.isConnected) "SMBv2" else "SMB1"
            path?.let { "$it (${proto})" } ?: proto
        } else deviceSubtitle

        super.setSubtitle(vh, fullPath)
    }

    /**
     * A non-null URI becomes the address, takes credentials from the file system's cache (built
     * from the URI's user info on a miss) and gets the saved icon. A null URI only resets the
     * icon.
     */
    override fun applyUri(uri: Uri?) {
        if (uri != null) {
            this.uri = uri
            creds = (fileSystem as LanFileSystem).getOrCreateCached(uri) {
                Credentials().apply {
                    accept(uri)
                }
            }
            setIconRes(R.drawable.le_server_saved)
        } else setIconRes(R.drawable.le_server_new)
        super.applyUri(uri)
    }

    override fun listFiles(lister: BaseFileSystem.DirListing) {
        error("no impl")
    }

    fun withPassword() = true

    override fun supportsLogin() = true

    /**
     * Keeps the previous domain, replaces the user and password, then refreshes the shown user
     * info and drops the session so the next login uses the new values.
     */
    override fun setCredentials(user: String, password: String?) {
        val c = creds ?: Credentials().also { creds = it }
        val oldAuth = c.auth
        c.auth = Auth(oldAuth?.domain, user, password)

        updateUserInfo()
        disconnect()
    }

    /**
     * Null when there are no credentials; a null username becomes an empty string.
     */
    override fun splitUserInfo(): Array<String>? = creds?.auth?.let { auth ->
        arrayOf(
            auth.username ?: "",
            auth.password
        )
    }

    override val operations: Array<Operation>? get() = (fileSystem as LanFileSystem).let {
         if (hasShareUri) {
             arrayOf(it.ServerEditOperation(false),
                 ServerFileSystemWithSavedServers.RemoveServerOperation
             )
        } else arrayOf(it.ServerEditOperation(true))
    }

    override fun openInputStream(le: ListEntry, mode: Int, start: Long): Nothing =
        error("no impl")

    override fun openOutputStream(le: ListEntry, fileName: String?, totalSize: Long, lastModified: Long?): OutputStream =
        (fileSystem as LanFileSystem).createNewOutputStream(le, fileName, totalSize, lastModified)

    override fun onPaneAdded(pane: Pane) {
        super.onPaneAdded(pane)
        pane.notifyEntry(this, Pane.UpdateReason.StatusText)
    }

    override fun onPaneRemoved(pane: Pane) {
        super.onPaneRemoved(pane)
        disconnect()
    }

    class Credentials: ServerFileSystem.Callback {
        var auth: Auth? = null

        override fun accept(uri: Uri) {
            // The login is parsed from the URI's encoded user info, so credentials embedded in a
            // saved address are used.
            auth = Auth(uri.encodedUserInfo)
        }
    }
}
