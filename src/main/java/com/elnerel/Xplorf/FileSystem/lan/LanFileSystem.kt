/*
 * Exposes SMB shares on the local network as a browsable file system. A root entry lists saved
 * servers, devices found by a LAN scan and an add action. Server and folder entries are listed,
 * read, written, renamed and deleted through the owning server's SmbSession, addressed by paths
 * that getFullPath builds from the server's connection path plus the entry path. Large copies and
 * reads can go through threaded chunk writers and prefetching readers. A lazily created thread
 * pool also probes listed subfolders in the background, and a nested dialog edits server URLs, the
 * protocol version and the domain, testing the connection before saving.
 */
package com.elnerel.Xplorf.FileSystem.lan

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.CancelableProgress
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.NewEntryStream
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.FileSystemIOException
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.InvalidNameException
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerChildEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.ServerFile
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem
import com.elnerel.Xplorf.FileSystem.prefetch.PrefetchInputStream
import com.elnerel.Xplorf.FileSystem.prefetch.ThreadedCopyStream
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.NetworkAddress
import com.selrevan.util.messageOrClassName
import com.selrevan.util.hostNotNull
import com.selrevan.util.getParentPath
import com.selrevan.util.skipFully
import com.ralrevel.PopupMenu
import com.ralrevel.ProgressOutputStream
import com.ralrevel.DirectoryEntry as SambaDir
import com.ralrevel.Entry as SambaEntry
import com.ralrevel.FileEntry as SambaFile
import jcifs.smb.SmbAuthException
import com.ralrevel.SmbSession
import jcifs.smb.NtlmPasswordAuthentication as SmbAuth
import jcifs.smb.SmbException as SmbWrappedException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.UnknownHostException
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Saved servers are handled by the base class under the name passed to it; devices found by
 * scanning live separately in scannedDevices and are merged into the root listing.
 */
class LanFileSystem(app: App) : ServerFileSystemWithSavedServers<SmbServer>(app, "LanServers") {
    override val scheme: String = ""
    fun createRootEntry(): DirEntry = RemoteRoot(this, R.drawable.le_lan)
    override val isInitializedOverride = true

    val filePath: String = ""

    /**
     * Filled by the LanScanner created in showScanned, read by findServer and listRoots, and
     * pruned in saveServer when a scanned host is saved by hand.
     */
    val scannedDevices = ArrayList<RemoteServer>()

    /**
     * Core size 0 means tasks queue first and a single worker drains them; extra threads, up to
     * 12, start only once 30 tasks are waiting. When the queue is full and 12 threads are busy,
     * CallerRunsPolicy runs the probe on the submitting listing thread instead of rejecting it.
     * Idle threads end after 10 seconds.
     */
    private val executor by lazy {
        val pool = ThreadPoolExecutor(0, 12, 10L, TimeUnit.SECONDS, LinkedBlockingQueue(30), ThreadPoolExecutor.CallerRunsPolicy())
        pool.allowCoreThreadTimeOut(true)
        pool
    }

    /**
     * The root can never be deleted, nor a server entry whose isRootPath is true; canCreateDir
     * reuses this rule, so neither can receive new folders.
     */
    override fun canDelete(de: DirEntry) = de !is RemoteRoot && (de !is SmbServer || !de.isRootPath)
    override fun canCreateDir(parent: DirEntry) = canDelete(parent)
    override fun canEdit(de: DirEntry) = de !is RemoteRoot
    fun canCreate2(de: DirEntry) = de !is RemoteRoot
    fun canOpen(de: DirEntry) = true
    override fun canRename(le: ListEntry) = le !is MessageEntry
    override fun hasMetadata(le: ListEntry) = canRename(le)

    fun hasRoots() = true

    private val scanner = com.elnerel.Xplorf.FileSystem.net.ServerFileSystem.CallbackMap()

    fun <T : ServerFileSystem.Callback> getOrCreateCached(uri: Uri, creator: () -> T): T =
        scanner.getOrCreate(uri, creator)

    /**
     * Known servers from the base class win; otherwise a scanned device whose address equals the
     * URI authority yields a new SmbServer built from that authority alone, and each call creates
     * a fresh object. Returns null when neither matches.
     */
    override fun findServer(uri: Uri): ServerEntry? {
        super.findServer(uri)?.let { return it }
        val address = uri.authority
        val scan = scannedDevices.find { it.address == address } ?: return null
        val uri = Uri.Builder()
            .authority(scan.address)
            .build()
        return SmbServer(this, uri)
    }

    override fun createServerEntryFromUri(uri: Uri): ServerEntry = SmbServer(this, uri)

    /**
     * Adapts a Samba file to ThreadedCopyStream: each chunk is written after seeking to its own
     * offset, so chunks may arrive in any order.
     */
    private inner class HighSpeedWriter(private val file: SambaFile) : ThreadedCopyStream() {
        override fun openWriter(): ChunkWriter = HighSpeedOutput(file)

        inner class HighSpeedOutput(file: SambaFile) : ChunkWriter {
            // Opened once per writer; the casts below require the output to implement BlockSized
            // and Seekable, otherwise they throw ClassCastException.
            private val s = file.openOutput()

            override fun getBufferSize(): Int = (s as SambaFile.BlockSized).blockSize()

            override fun writeChunk(offset: Long, chunk: ByteArray, chunkOffset: Int, length: Int) {
                (s as SambaFile.Seekable).seek(offset)
                s.write(chunk, chunkOffset, length)
            }

            override fun close() = s.close()
        }
    }

    // Reads the file in chunks from several positions at once
    private class ChunkedInputStream(private val file: SambaFile, threads: Int) : PrefetchInputStream(threads) {
        /**
         * Each source tracks pos, the position of its sequential input, and reaches a requested
         * offset by skipping forward. For example, with pos at 0, a read at 65536 for 65536 bytes
         * skips 65536 bytes, then a full read moves pos to 131072. Requested offsets are therefore
         * expected never to fall below pos.
         */
        override fun openSource(): Source = object : Source {
            private var pos = 0L
            private val s = file.openInput()

            override fun close() = s.close()

            override fun bufferSize(): Int = (s as SambaFile.BlockSized).blockSize()

            override fun read(offset: Long, buf: ByteArray, off: Int, len: Int): Int {
                s.skipFully(offset - pos)
                pos = offset
                val read = s.read(buf, off, len)
                // On end of stream read returns -1 and pos is left unchanged.
                if (read >= 0) pos += read.toLong()
                return read
            }
        }
    }

    /**
     * These helpers resolve the entry's server through requireServer and address resources with
     * getFullPath; getStreamFile yields a file handle, while getResource may return a file or a
     * folder.
     */
    private fun getSession(m: ListEntry): SmbSession = requireServer(m).getSmbClient()
    private fun getStreamFile(m: ListEntry): SambaFile = getSession(m).getFile(getFullPath(m))
    private fun getChildFile(parent: DirEntry, name: String): SambaEntry = getSession(parent).getResource(getFullPath(parent, name))
    private fun getFile(m: ListEntry): SambaEntry = getSession(m).getResource(getFullPath(m))

    override fun hasContent(le: ListEntry) = true

    // Copies the source entry into a new remote file; returns 1 when the copy completed
    override fun writeStream(leSrc: ListEntry, l1: Long, l2: Long, parentDir: DirEntry, dstName: String, helper: CancelableProgress, a1: ByteArray?): Int {
        var buf = a1
        var succeeded = false
        var out: OutputStream? = null
        lateinit var destFile: SambaFile

        try {
            destFile = getSession(parentDir).getFile(getFullPath(parentDir, dstName))
            // Passes 4 as the offset, the value that openInputStreamAt checks before choosing
            // chunked reading for sources larger than 64 KiB.
            leSrc.fileSystem.openInputStreamAt(leSrc, 4).use { inp ->
                val o: OutputStream
                val bufSize: Int
                // A 1 MiB source with lanHighSpeed enabled goes through HighSpeedWriter; a 10 KB
                // source, or any size with the setting off, uses a plain output stream.
                if (l1 >= 65_536 && app.settings.getBoolean("lanHighSpeed")) {
                    val hs = HighSpeedWriter(destFile)
                    bufSize = hs.bufferSize
                    o = hs
                } else {
                    o = destFile.openOutput()
                    // The plain path caps the buffer at 512 KiB: a 1 MiB block size gives 512 KiB,
                    // and a 64 KiB block size gives 64 KiB.
                    bufSize = min(512 * 1024, (o as SambaFile.BlockSized).blockSize())
                }
                out = o

                val b = buf
                // When bufSize is 0, the caller's buffer is used as given.
                if (bufSize != 0 && (b == null || b.size != bufSize)) buf = ByteArray(bufSize)

                BaseFileSystem.copyStream(inp, o, buf!!, helper)
                // Cancellation during copyStream leaves succeeded false, which the cleanup below
                // treats like a failure.
                if (!helper.isCancelled) succeeded = true
            }
        } catch (e: IOException) {
            throw FileSystemIOException(e.messageOrClassName)
        } finally {
            try {
                out?.let {
                    // Flushes only a completed copy, but closes the stream in every case.
                    if (succeeded && !helper.isCancelled) it.flush()
                    it.close()
                }
            } catch (e: IOException) {
                throw FileSystemIOException(e.messageOrClassName)
            } finally {
                // Runs even when close threw; errors from deleting the partial file are swallowed
                // by runCatching so they do not hide the original exception.
                if (helper.isCancelled || !succeeded) runCatching { deleteFile(parentDir, dstName, false) }
            }
        }

        // The timestamp is set only after the stream is closed, so later writes cannot overwrite
        // it; failures are only logged.
        if (succeeded && l2 > 0L) {
            try {
                destFile.setLastModified(l2)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

        return if (succeeded) 1 else 0
    }

    /**
     * Any error while checking counts as not existing.
     */
    override fun exists2(parentDir: DirEntry, name: String): Boolean = try {
        getChildFile(parentDir, name).exists()
    } catch (ex: Exception) {
        ex.printStackTrace()
        false
    }

    /**
     * Builds the new path as a sibling in the same parent; with no parent path the result is "/"
     * plus the new name. The local name changes only after the remote rename returns, and
     * exceptions propagate.
     */
    override fun renameEntry(le: ListEntry, newName: String): Boolean {
        val parentPath = getParentPath(getFullPath(le)) ?: ""
        getFile(le).rename(parentPath + "/" + newName)
        le.name = newName
        return true
    }

    /**
     * s1, when given, replaces the entry's own name at the destination; any failure is logged and
     * reported as false.
     */
    override fun moveTo(le: ListEntry, newParent: DirEntry, s1: String?): Boolean {
        return try {
            getFile(le).rename(getFullPath(newParent) + '/' + (s1 ?: le.name2))
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * A name must pass the base checks and must not already exist; if the existence check itself
     * fails, the name is accepted and the server decides later.
     */
    override fun isValidName(parent: DirEntry, name: String): Boolean {
        if (!super.isValidName(parent, name)) return false
        return try {
            !getChildFile(parent, name).exists()
        } catch (ex: Exception) {
            ex.printStackTrace()
            true
        }
    }

    /**
     * An existing folder is accepted without error. The returned entry is built from the server
     * and the current time, not read back from the share.
     */
    override fun createDirectory(parentDir: DirEntry, name: String): DirEntry {
        val server = requireServer(parentDir)
        val dir = server.getSmbClient().getDirectory(getFullPath(parentDir, name))
        if (!dir.exists()) dir.mkdir()
        return ServerChildEntry(server, System.currentTimeMillis())
    }

    /**
     * Folders pass the resource's modification time to setLength; files get both time and size
     * from a fresh file handle.
     */
    override fun reloadEntry(le: ListEntry) {
        if (le is DirEntry) {
            le.setLength(getFile(le).lastModified)
        } else if (le is FileEntry) {
            val f = getStreamFile(le)
            le.setTime(f.lastModified)
            le.setSize(f.length)
        }
    }

    /**
     * With fileName the stream targets that child of le; without it, le's own path.
     */
    override fun createNewOutputStream(le: ListEntry, fileName: String?, size: Long, time: Long?): OutputStream {
        val server = requireServer(le)
        val path = if (fileName != null) getFullPath(le, fileName) else getFullPath(le)
        val file = server.getSmbClient().getFile(path)
        return object : ProgressOutputStream(file.openOutput()), NewEntryStream {
            override fun close() {
                super.close()
                // The time is applied after the data is closed, and failures to set it are
                // ignored.
                if (time != null) {
                    try {
                        file.setLastModified(time)
                    } catch (e: Exception) {
                    }
                }
            }

            // Closes first, so the lastModified read for the new entry reflects the finished
            // write.
            override fun toEntry(): FileEntry {
                close()
                val fe = ServerFile(server, "")
                initFileEntry(fe, path, file.lastModified, le as? DirEntry)
                return fe
            }
        }
    }

    /**
     * Registering the scanner as the root's connection is what hides the scan menu item while a
     * scan is attached.
     */
    private fun showScanned(rootEntry: RemoteRoot, pane: Pane, anchorEntry: ListEntry) {
        val task = LanScanner(rootEntry, getServers(), scannedDevices, pane, LevelItem.Anchor(anchorEntry, true))
        rootEntry.setConnection(task)
        pane.insertLevelItem(task)
    }

    private inner class AddServerEntry : ActionEntry(
        this@LanFileSystem, R.drawable.le_add,
        app.getString(R.string.add_server)
    ) {
        fun parent(): RemoteRoot = parent as RemoteRoot

        override fun onClick(pane: Pane, popupAnchor: View?) {
            // The popup needs an anchor view, so a click without one is ignored.
            if (popupAnchor == null) return
            val popupAnchorView = popupAnchor
            val menu = PopupMenu(pane.browser) { _, item, _ ->
                when (item.order) {
                    R.string.add_server -> ServerEditOperation(true).applyToServer(pane, null, parent())
                    R.string.scan -> showScanned(parent(), pane, this@AddServerEntry)
                }
                true
            }

            menu.addIconItem(R.drawable.le_add, R.string.add_server)
            // Scanning is offered only when no scanner is attached to the root and a local network
            // address is found.
            if (parent().getConnection() == null && NetworkAddress.findLocalAddress(app) != null) {
                menu.addIconItem(R.drawable.le_lan_scan, R.string.scan)
            }

            menu.showAt(popupAnchorView)
        }
    }

    /**
     * Emits saved servers, then scanned devices, then the add action last. The saved list is
     * iterated while holding its monitor, so code synchronizing on the same list cannot change it
     * mid-loop.
     */
    private fun listRoots(lister: DirListing) {
        val uris = getServers()
        synchronized(uris) {
            for (uri in uris) lister.addEntry(SmbServer(this, uri))
        }
        for (sd in scannedDevices) {
            val se = SmbServer(this)
            se.setHostPath(sd.address, "")
            // The cast requires every scanned device to be a SecureServer.
            se.setDevice(sd as SecureServer)
            lister.addEntry(se)
        }
        lister.addEntry(AddServerEntry())
    }

    /**
     * A full listing probes each subfolder on the pool while the names are still being read. Empty
     * names and resources that are neither file nor folder are skipped, and an IOException on one
     * entry is logged without stopping the rest.
     */
    private fun listChildren2(lister: DirListing) {
        val server = requireServer(lister.parentDir)
        val resources = server.getSmbClient().getDirectory(getFullPath(lister.parentDir)).listChildren()

        val scanTasks = if (lister.fullListing) ScanTasks() else null

        for (res in resources) {
            if (lister.isCancelled) {
                scanTasks?.cancelAll()
                break
            }

            try {
                val name = res.name
                if (name.isEmpty()) continue
                // Names starting with a dot count as hidden even without the hidden attribute; the
                // result is stored in busy.
                val hidden = res.isHidden || name[0] == '.'
                val lm = res.lastModified

                val entry: ListEntry = when (res) {
                    is SambaDir -> {
                        val te = ServerChildEntry(server, lm)
                        scanTasks?.submit2(te, res)
                        te
                    }
                    is SambaFile -> server.createListedFileEntry(lister, name, lm, res.length)
                    else -> continue
                }

                entry.busy = hidden
                lister.addNamedEntry(entry, name)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

        // Blocks until every probe has set its flags, and rethrows a probe's failure, before the
        // server is marked connected.
        scanTasks?.awaitAll()
        server.connected = true
    }

    inner class ServerEditOperation(addNewServer: Boolean)
        : ServerFileSystemWithSavedServers.ServerAction(if (addNewServer) R.string.add_server else R.string.edit_server, "ServerEditOperation") {

        override fun applyToServer(pane: Pane, c: ServerEntry?, d: MessageEntry?) {
            // If the window is already gone the dialog cannot be shown, and the error is
            // swallowed.
            try {
                ServerEditor(pane, c, d)
            } catch (e: WindowManager.BadTokenException) {
            }
        }

        inner class ServerEditor(pane: Pane, c: ServerEntry?, d: MessageEntry?) : EditServerDialog(pane, c, d, this@ServerEditOperation) {
            private lateinit var edDomain: EditText
            private lateinit var smbv2: CompoundButton
            private var smbv2Checked = false

            /**
             * edDomain and smbv2 are lateinit, so initSpecificPart must already have run. A new
             * server defaults to SMB2; editing a scanned device pre-fills the name with its path
             * and the version from isSecure. An existing URI takes its version from isSmbV2Url.
             */
            init {
                val uri = initialUri
                if (uri == null) {
                    smbv2.isChecked = true
                    val server = c as SmbServer?
                    val ss = server?.getDevice()
                    if (ss != null) {
                        nameField.setText(ss.path)
                        smbv2.isChecked = ss.isSecure
                    }
                } else {
                    smbv2.isChecked = isSmbV2Url(uri)
                }
            }

            /**
             * Restores the checkbox to smbv2Checked, which testConnection replaced with the
             * session's isConnected result.
             */
            override fun onTestPassed() {
                super.onTestPassed()
                smbv2.isChecked = smbv2Checked
            }

            override fun getExtraPath(): String = ServerFileSystemWithSavedServers.getTrimmedText(edDomain)

            /**
             * Builds the base URI without a fragment, appends the version digit, then the name
             * field as the fragment when requested. With SMB2 checked and the name "nas", the
             * result is the base plus "2#nas".
             */
            override fun getUri(hidePassword: Boolean, withFragment: Boolean): String {
                var s = super.getUri(hidePassword, false)
                s += "" + (if (smbv2.isChecked) 2 else 1)

                val b = ServerFileSystemWithSavedServers.getTrimmedText(nameField)
                if (withFragment && b.isNotEmpty()) s += "#$b"

                return s
            }

            override fun initSpecificPart(root: View, li: LayoutInflater, dialogButtons: ViewGroup?) {
                li.inflate(R.layout.edit_lan_specific, dialogButtons)
                requireNotNull(dialogButtons)

                edDomain = ServerFileSystemWithSavedServers.findField(dialogButtons, R.id.domain)
                smbv2 = dialogButtons.findViewById(R.id.smbv2)
            }

            /**
             * When a new server is saved from a scanned-device entry, that device is detached and
             * scanned entries with the same host, compared ignoring case, are removed, so the host
             * is not listed twice.
             */
            override fun saveServer(newUrl: Uri) {
                if (initialUri == null && savedServer != null) {
                    (savedServer as SmbServer).setDevice(null)
                    scannedDevices.removeAll { it.address.equals(newUrl.host, ignoreCase = true) }
                }
                super.saveServer(newUrl)
            }

            override fun applyFragment(s: String?) {
                edDomain.setText(s)
            }

            /**
             * Copies the checkbox into a field so testConnection reads and updates that field
             * rather than the view.
             */
            override fun startServerTest() {
                smbv2Checked = smbv2.isChecked
                super.startServerTest()
            }

            /**
             * Builds credentials from the URI's user info and appends the port only when one is
             * given. It then lists the target folder on a temporary session that is always closed,
             * and rethrows any failure with a message formatted by ErrorFormatter.
             */
            override fun testConnection() {
                val uri = "${this@LanFileSystem.scheme}://"
                var urlStr = Uri.parse(uri + getUri())

                try {
                    val auth = SmbAuth(urlStr.encodedUserInfo)
                    var host = urlStr.hostNotNull
                    val port = urlStr.port
                    if (port != -1) host += (":$port")

                    val s = SmbSession(host, auth, smbv2Checked, 5, 5, 512 * 1024)
                    try {
                        var path = urlStr.path
                        if (path == null) path = "/"
                        // Drops the leading slash, so "/share/dir" becomes "share/dir".
                        path = path.substring(1)
                        s.getDirectory(path).listChildren()
                        smbv2Checked = s.isConnected
                    } finally {
                        s.close()
                    }
                } catch (ex: Exception) {
                    throw Exception(ErrorFormatter.format(ex))
                }
            }
        }
    }

    override fun isFileOrDirectory(le: ListEntry) = canRename(le)

    /**
     * useTrash is ignored; failures propagate as exceptions, so true is the only returned value.
     */
    override fun deleteFile(parent: DirEntry, name: String, useTrash: Boolean): Boolean {
        val file = getChildFile(parent, name)
        file.delete()
        return true
    }

    override fun delete2(de: ListEntry, useTrash: Boolean): Boolean {
        getFile(de).delete()
        return true
    }

    /**
     * Offset 4 with a size above 65536 bytes selects a three-thread chunked reader; if allocating
     * it runs out of memory, a plain stream is returned instead.
     */
    override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream {
        val src = getStreamFile(le)

        if (le.size > 65536 && offset == 4) {
            try {
                return ChunkedInputStream(src, 3)
            } catch (ex: OutOfMemoryError) {
                ex.printStackTrace()
            }
        }

        return src.openInput()
    }

    override fun openStreamFromPosition(le: ListEntry, startPos: Long): InputStream {
        // Reaches startPos by skipping bytes sequentially from the start of the file.
        return getStreamFile(le).openInput().apply { skipFully(startPos) }
    }

    /**
     * Entries that are not read-only report 0 without contacting the server.
     */
    fun getModificationTime(le: ListEntry) = if (!le.isReadOnly) 0L else getFile(le).lastModified

    /**
     * Errors go to the lister first. For a message-capable parent whose listing was not cancelled,
     * the server is disconnected and the error is shown as text; an authentication failure on a
     * server becomes InvalidNameException, which onInvalidName turns into the server dialog.
     */
    override fun listDirectory(lister: DirListing) {
        val parent = lister.parentDir
        val messageEntry = (parent as? MessageEntry)?.also { it.resetText() }

        try {
            when (parent) {
                is RemoteRoot -> listRoots(lister)
                is SmbServer -> {
                    lister.resetPath("")
                    listChildren2(lister)
                }
                else -> listChildren2(lister)
            }
        } catch (ex: Exception) {
            lister.handleListingError(ex)
            if (messageEntry != null && !lister.isCancelled) {
                val lse = parent as? SmbServer
                lse?.disconnect()
                val msg = ErrorFormatter.format(ex)
                messageEntry.setText2(msg)
                if (lse != null && ex is SmbAuthException) throw InvalidNameException(msg)
            }
        }
    }

    /**
     * Accepts paths with or without the session URL prefix: the session URL plus "share/a.txt"
     * becomes "share/a.txt".
     */
    override fun openInputStreamByPath(parentDir: DirEntry, fullPath: String): InputStream {
        var fullPath = fullPath
        val s = getSession(parentDir)
        if (fullPath.startsWith(s.url))
            fullPath = fullPath.substring(s.url.length)
        return s.getFile(fullPath).openInput()
    }

    /**
     * Entries without a server get an empty path; the server itself maps to its connection path,
     * and any other entry to that path joined with its own.
     */
    override fun getFullPath(m: ListEntry): String {
        val se = findServer(m) ?: return ""
        val sp = se.connectionPath
        return if (m == se) sp else joinPath(sp, m.path2)
    }

    private fun getFullPath(m: ListEntry, name: String): String = joinPath(getFullPath(m), name)

    override fun onInvalidName(k: InvalidNameException, pane: Pane, de: DirEntry) {
        // A server without a share URI opens the add-server dialog instead of the base handling.
        if (de is SmbServer && !de.hasShareUri) ServerEditOperation(true).runEntry(pane.browser, pane, null, de, false) else super.onInvalidName(k, pane, de)
    }

    // Reads the protocol version from the query; the last matching parameter wins, SMB2 by default
    fun isSmbV2Url(url: Uri): Boolean {
        // Without a query string the URL is treated as SMB2.
        var smb2 = true
        url.query?.split(*charArrayOf())?.forEach {
            val p = it.split(*charArrayOf())
            if (p.size == 2) when (p[0]) {
                "" -> when (p[1]) {
                    "1" -> smb2 = false
                    "2" -> smb2 = true
                }
            }
        }
        return smb2
    }

    // Checks the contents of listed directories in the background
    private inner class ScanTasks {
        private val futures = ArrayList<Future<*>>()

        fun submit2(te: DirEntry, res: SambaDir) {
            val c = Runnable {
                // A probe result of 0 marks the folder as not expandable, 2 marks its contents as
                // unknown, and any other value leaves the entry unchanged.
                when (res.probeChildren()) {
                    0 -> te.isExpandable = false
                    2 -> {
                        te.isContentsKnown = false
                    }
                }
            }
            futures.add(executor.submit(c))
        }

        fun awaitAll() {
            // Waits on the futures in submission order; get rethrows a probe's failure as
            // ExecutionException.
            for (f in futures) f.get()
        }

        fun cancelAll() {
            // cancel(true) also interrupts probes that are already running.
            futures.forEach { it.cancel(true) }
        }
    }

    companion object ErrorFormatter {
        /**
         * Unwraps an SmbException to its root cause before formatting, and prefixes unknown hosts
         * with "Unknown host: ".
         */
        private fun format(e: Throwable): String {
            var ex = e
            (ex as? SmbWrappedException)?.rootCause?.let { ex = it }
            return when (ex) {
                is UnknownHostException -> "Unknown host: " + ex.messageOrClassName
                else -> ex.messageOrClassName
            }
        }
    }
}
