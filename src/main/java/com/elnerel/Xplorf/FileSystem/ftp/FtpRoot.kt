/*
 * Manages FTP sessions for one saved server entry. It keeps a single current session under a
 * shared lock and hands it to callers through runInSession. runInSession waits briefly if that
 * session is busy with a data transfer, opens a new one through openSession when none is current,
 * and retries once on IOException. Streams from openInputStream and createOutputStream mark their
 * session inTransfer. Closing them runs checkTransferReply, then releaseTransfer, which makes the
 * session current again, lets it replace a busy current one, or disconnects it.
 */
package com.elnerel.Xplorf.FileSystem.ftp

import android.net.Uri
import com.ralrevel.ProgressOutputStream
import com.selrevan.util.CancelStatus
import com.selrevan.util.afterLastSlash
import com.selrevan.util.createAsyncTask
import com.selrevan.util.hostNotNull
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.ListItems
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.time.Duration
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient

/**
 * onLogin is handed unchanged to FtpFileSystem.createClient each time a session is opened.
 */
class FtpRoot(fs: BaseFileSystem, private val onLogin: ((user: String) -> Unit)? = null) : ServerEntry(fs) {
    private val navigable = true

    init {
        setIconRes(R.drawable.le_server_saved)
    }

    override val isConnected: Boolean get() = navigable
    /**
     * Takes the first 'E' or 'I' in the user name, so user "xIE" gives 'I'. It is null when there
     * is no user or neither letter occurs, and is passed to createClient.
     */
    private val modeChar: Char? get() = getUserName()?.filter { it == 'E' || it == 'I' }?.getOrNull(0)
    private fun containsA() = getUserName()?.contains('a') ?: false
    /**
     * Set by applyUri: passive unless the user name contains 'a', so user "data" gets active mode.
     */
    private var passive = false
    /**
     * The current session. It is read and replaced only while holding lock, and is null when the
     * next runInSession must open a new connection.
     */
    private var session: FtpConnection? = null
    /**
     * Sessions opened minus sessions closed; it is only used in log messages.
     */
    private var activeCount = 0
    override var displayName: String = ""

    constructor(fs: BaseFileSystem, uri: Uri) : this(fs) {
        applyUri(uri)
    }

    /**
     * Guards session, inTransfer and activeCount, and carries the wait/notify handoff between a
     * finishing transfer and a waiting runInSession.
     */
    private val lock = Object()

    override fun listFiles(lister: BaseFileSystem.DirListing) {
        throw IllegalStateException("no impl")
    }

    override val operations: Array<Operation>? get() {
        val fs = fileSystem as FtpFileSystem
        return arrayOf(fs.getEditOperation(), ServerFileSystemWithSavedServers.RemoveServerOperation)
    }

    override fun onOpened() {
        super.onOpened()
        setConnected()
    }

    override fun applyUri(uri: Uri?) {
        super.applyUri(uri)
        if (uri != null) {
            setUri(uri)
            val s = uri.fragment
            // Falls back to authority plus path with trailing slashes trimmed, so a path of
            // "/pub/" ends in "/pub".
            displayName = s ?: (ServerFileSystem.formatAuthority(uri) + uri.path).trimEnd('/')
        }
        // Recomputed on every call, even with a null uri, from the current user name.
        passive = !containsA()
    }

    override fun onPaneAdded(pane: Pane) {
        super.onPaneAdded(pane)
        setConnected()
    }

    override fun bindViewHolder(vh: PaneItemHolder) {
        super.bindViewHolder(vh)
        (vh as ListItems.ListItemHolder).detailsLoader.loadMissingDetails()
    }

    private fun checkTransferReply(c: FtpConnection) {
        try {
            // A 226 already read means the transfer completed; otherwise the pending final reply
            // is read from the server.
            var r = c.client.replyCode
            if (r != 226) r = c.client.reply
            if (!FTPReply.isPositiveCompletion(r)) {
                closeSession(c)
                throw IOException("Can't complete FTP transfer")
            }
        } finally {
            // Runs whether the reply was good or not, so inTransfer is always cleared.
            releaseTransfer(c)
        }
    }

    private fun openSession(): FtpConnection {
        val uri = uri ?: throw IllegalStateException()
        val port = uri.port
        val client = FtpFileSystem.createClient(app, modeChar, onLogin)
        try {
            // A port of -1 means the Uri has none, so the client's default port is used.
            if (port != -1) client.connect(uri.hostNotNull, port) else client.connect(uri.hostNotNull)
            val reply = client.replyCode
            if (!FTPReply.isPositiveCompletion(reply)) throw IOException("Can't connect, reply = $reply")
            // An empty user part counts as no credentials, which selects anonymous login.
            val auth = splitUserInfo()?.takeIf { it[0].isNotEmpty() }
            val userName: String
            val password: String?
            if (auth != null) {
                userName = auth[0]
                password = auth.getOrNull(1)
            } else {
                userName = "anonymous"
                password = "anonymous@example.com"
            }

            // without a password the login step is skipped
            if (password != null && !client.login(userName, password)) {
                // The reply is parsed before disconnecting, while the client still holds it; 530
                // is the FTP "not logged in" code and becomes InvalidNameException.
                val reply = parseReply(client)
                client.disconnect()
                if (reply.first == 530) throw BaseFileSystem.InvalidNameException(reply.second)
                throw IOException(reply.second)
            }

            // Every data connection of this session follows the passive flag captured here.
            if (passive) client.enterLocalPassiveMode() else client.enterLocalActiveMode()
            client.setDataTimeout(Duration.ofMillis(15000))

            // Stored in the connection so listings can choose between MLSD/MLST and older
            // commands.
            val supportsMLST = client.hasFeature("MLSD") || client.hasFeature("MLST")

            if (client.hasFeature("CLNT")) client.sendCommand("CLNT X-plore (UTF-8)")
            // The command text comes from decryptor, and its reply is not checked.
            client.sendCommand(decryptor("0Xm+zVFiH5mTvQD7Gt0+tA"))

            // On FTPS, PBSZ 0 must precede PROT P to protect the data channel; it is skipped
            // unless the server advertises both.
            if (client is FTPSClient && client.hasFeature("PROT") && client.hasFeature("PBSZ")) {
                client.execPBSZ(0L)
                client.execPROT("P")
            }

            // sessionCounter becomes the connection's retryCount, which the logs use as the
            // session number; the new connection becomes current.
            return FtpConnection(client, passive, supportsMLST, sessionCounter++).also {
                activeCount++
                log { "Created new session #${it.retryCount}, active = $activeCount" }
                session = it
            }
        } catch (e: Exception) {
            // Any failure disconnects the half-open client and surfaces as IOException, so callers
            // handle a single exception type.
            e.printStackTrace()
            try { client.disconnect() } catch (ee: Exception) {}
            throw if (e is IOException) e else IOException(e.messageOrClassName)
        }
    }

    private fun closeSession(c: FtpConnection) {
        synchronized(lock) {
            c.inTransfer = false
            // Only the current session is cleared and a waiter notified; an already detached one
            // is just counted down and disconnected.
            if (session == c) {
                log { "deactivating session #${c.retryCount}" }
                session = null
                lock.notify()
            }
            activeCount--
            log { "close session #${c.retryCount}, active = $activeCount" }
        }
        try {
            c.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun releaseTransfer(c: FtpConnection) {
        log { "finish transfer on session #${c.retryCount}" }
        var close = false
        synchronized(lock) {
            c.inTransfer = false
            log { "session #${c.retryCount} releasing inTransfer" }
            when {
                c == session -> {
                    lock.notify()
                }
                session?.inTransfer == true -> {
                    log { "session #${session!!.retryCount} is inTransfer, activating #${c.retryCount}" }
                    session = c
                }
                else -> {
                    close = true
                    activeCount--
                    log { "closing inactive session #${c.retryCount}, active = $activeCount" }
                }
            }
        }
        if (close) c.disconnect()
    }

    /**
     * Drops the current session; with [connect] set this is done on a background task,
     * otherwise right away. A session that is in transfer is only detached, not disconnected.
     */
    fun setConnected(connect: Boolean = true) {
        // With connect true the real work runs as setConnected(false) on a background task.
        if (connect) createAsyncTask({ setConnected(false) }) {
        } else {
            synchronized(lock) {
                val con = session ?: return@synchronized
                if (!con.inTransfer) {
                    activeCount--
                    log { "disconnect session #${con.retryCount}, active = $activeCount" }
                    con.disconnect()
                }
                session = null
            }
        }
    }

    fun pathOf(le: ListEntry): String {
        // For entry path "a/b" and baseName "srv" this joins "/srv" with "a/b"; the root itself
        // yields "/srv".
        val base = "/$baseName"
        return if (le == this) base else BaseFileSystem.joinPath(base, le.path)
    }

    private inner class SessionInputStream(private val session: FtpConnection, path: String, name: String)
        : FilterInputStream(session.openInputStream(path, name)) {

        private var closed = false

        /**
         * The flag makes close idempotent, so the transfer reply is read and the session released
         * only once.
         */
        override fun close() {
            if (!closed) {
                closed = true
                super.close()
                checkTransferReply(session)
            }
        }
    }

    fun openInputStream(fullPath: String, startOffset: Long = 0): InputStream {
        // The directory is the parent path, or "/" when getParentPath gives null; the name is the
        // text after the last slash.
        val path = getParentPath(fullPath) ?: "/"
        val name = afterLastSlash(fullPath)
        return runInSession("open input stream") { con ->
            con.updateTransferMode(app, name)
            // Sets the FTP restart offset, so the download resumes at startOffset; 0 reads from
            // the start.
            con.client.restartOffset = startOffset
            SessionInputStream(con, path, name).also {
                log { "start transfer on session #${con.retryCount}" }
                // inTransfer is set only after the stream opened, so a failed open leaves the
                // session usable; while set, runInSession callers wait.
                con.inTransfer = true
            }
        }
    }

    private inner class SessionOutputStream(
        private val session: FtpConnection, private val dstPath: String, private val dstName: String, private val modTime: Long?
    ) : ProgressOutputStream(session.openOutputStream(dstPath, dstName)) {

        private var closed = false

        override fun close() {
            if (!closed) {
                closed = true
                super.close()
                checkTransferReply(session)
                // The timestamp is sent after the transfer reply, through runInSession, possibly
                // on another session.
                if (modTime != null) {
                    val t = FtpFileSystem.convertModTime(modTime)
                    runInSession("setModificationTime") { con ->
                        con.setModifiedTime("$dstPath/$dstName", t)
                    }
                }
            }
        }
    }

    fun createOutputStream(path: String, name: String, modTime: Long?): OutputStream {
        return runInSession("open output stream") { con ->
            con.updateTransferMode(app, name)
            SessionOutputStream(con, path, name, modTime).also {
                log { "start transfer on session #${con.retryCount}" }
                con.inTransfer = true
            }
        }
    }

    override fun openOutputStream(
        le: ListEntry, name: String?, size: Long, modTime: Long?
    ): Nothing {
        throw IllegalStateException("no impl")
    }

    private var sessionCounter = 1

    fun <T> runInSession(debugName: String, cancelStatus: CancelStatus? = null, block: (FtpConnection) -> T): T {
        return synchronized(lock) {
            val active = session
            if (active != null && active.inTransfer) {
                // Waits up to one second for releaseTransfer or closeSession to notify.
                lock.wait(1000)
                if (cancelStatus?.isCancelled == true) throw InterruptedIOException()
                // Still busy: it is detached but left open, so its own close decides its fate in
                // releaseTransfer, and a new session is opened.
                if (active.inTransfer) {
                    log { "time-out waiting for session #${session?.retryCount}" }
                    session = null
                }
            }
            var con = session ?: try {
                openSession()
            } catch (e: Exception) {
                log { "Failed to init new session: ${e.messageOrClassName}" }
                throw e
            }
            log { "run on session #${con.retryCount}: $debugName${if (activeCount > 1)
                ", active = $activeCount" else ""}"}
            try {
                block(con)
            } catch (e: IOException) {
                log { "error running $debugName: ${e.messageOrClassName}, retrying" }
                // Drops the failed session, disconnecting it unless it is mid-transfer.
                setConnected(false)
                try {
                    con = openSession()
                    block(con)
                } catch (ee: Exception) {
                    log { "Failed to reinit session: ${ee.messageOrClassName}" }
                    throw e
                }
            }
        }
    }

    companion object {
        // Debug log hook; the messages are not output.
        fun log(s: () -> String) {}

        fun parseReply(ftp: FTPClient): Pair<Int, String> {
            var s = ftp.replyString
            val reply = ftp.replyCode
            // Strips the numeric prefix, so "530 Login incorrect." gives (530, "Login
            // incorrect.").
            if (s.startsWith("$reply ")) s = s.substring(3).trim()
            return reply to s
        }
    }
}
