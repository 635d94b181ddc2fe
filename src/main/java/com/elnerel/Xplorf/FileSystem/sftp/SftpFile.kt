/*
 * Represents a saved SFTP server whose settings all live in its URI. That URI holds user info,
 * port, host keys as query parameters named by key type, a private key in "pk" and a fingerprint
 * in "fp_pass". connect builds one SSH session and SFTP client under this entry's lock, caches
 * them, and records the permissions of the URI path in mode. disconnect tears them down on a
 * background task, and opening the entry or adding it to a pane calls it. An unknown or changed
 * server key raises an IOException whose cause is a HostKey, and addHostKey can later write that
 * key back into the URI.
 */
package com.elnerel.Xplorf.FileSystem.sftp

import android.net.Uri
import com.selrevan.ssh.SftpClient
import com.selrevan.ssh.SshConnection
import com.selrevan.ssh.SshKey
import com.selrevan.util.createAsyncTask
import com.selrevan.util.decodeBase64
import com.selrevan.util.toBase64
import com.selrevan.util.pathNotNull
import com.selrevan.util.hostPort
import com.selrevan.util.messageOrClassName
import com.selrevan.util.postDelayedCancellable
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystemWithSavedServers
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import java.io.IOException

class SftpFile(fs: BaseFileSystem) : ServerEntry(fs), SftpFileSystem.ModeProvider {
    /**
     * Set after the first non-blank banner, so each entry shows at most one banner toast.
     */
    private var warningShown: Boolean = false
    /**
     * Cached client: while it is non-null, connect returns it without opening a new session.
     */
    private var sftpClient: SftpClient? = null
    var session: SshConnection? = null
    override var mode: Int = 0
    override var displayName: String = ""
    val browsable: Boolean = true
    val privateKeyParam: String? get() = uri?.getQueryParameter("pk")
    val privateKeyName: String? get() = uri?.getQueryParameter("pk_name")
    /**
     * A stored fingerprint with no password or passphrase available makes connect throw
     * InvalidNameException.
     */
    val fingerprint: ByteArray? get() = uri?.getQueryParameter("fp_pass")?.decodeBase64(true)
    val host: String get() = uri?.host ?: ""

    private var passphrase: String? = null

    override val operations: Array<Operation>? get() {
        val fs = fileSystem as SftpFileSystem
        return arrayOf(
            SftpFileSystem.SshShellOperation(this, null),
            fs.ServerEditOperation(false),
            ServerFileSystemWithSavedServers.RemoveServerOperation
        )
    }

    override fun listFiles(lister: BaseFileSystem.DirListing) {
        throw IllegalStateException("no impl")
    }

    override val pathString: String? get() = uri?.hostPort

    override fun openOutputStream(le: ListEntry, fileName: String?, length: Long, lastModified: Long?): Nothing {
        throw IllegalStateException("no impl")
    }

    init {
        setIconRes(R.drawable.le_server_saved)
        pathPrefix = "/"
    }

    /**
     * Without a fragment, displayName is the authority plus the path, with one trailing slash
     * dropped. For the path "/home/", name becomes "home", and for "/" it becomes the empty
     * string. The passphrase is cleared whenever a URI is applied.
     */
    override fun applyUri(uri: Uri?) {
        super.applyUri(uri)
        passphrase = null
        if (uri == null) return
        var p = uri.pathNotNull
        var n = uri.fragment
        if (n == null) {
            n = ServerFileSystem.formatAuthority(uri) + p
            if (n.endsWith("/")) n = n.substring(0, n.length - 1)
        }
        displayName = n
        if (p.length > 1 && p.endsWith("/")) p = p.substring(0, p.length - 1)
        if (p.startsWith("/")) p = p.substring(1)
        name = p
        this.uri = Uri.parse(uri.toString())
    }

    fun connect(silent: Boolean): SftpClient {
        synchronized(this) {
            sftpClient?.let { return it }
            val userInfo = splitUserInfo() ?: throw IOException("No username specified")
            val user = userInfo[0]
            // A port of -1 means the URI has none, so the standard SSH port 22 is used.
            val port = uri!!.port.let { if (it == -1) 22 else it }
            // IOException and InvalidNameException pass through unchanged, and SshException is an
            // InvalidNameException, so a locked key reaches callers as an authentication failure.
            // Any other parse or decrypt error becomes an IOException.
            val pk = try {
                privateKey?.also { key ->
                    if (key.isEncrypted) {
                        val pass = passphrase ?: throw SshException("Private key is encrypted")
                        try {
                            key.decrypt(pass)
                        } catch (e: Exception) {
                            throw SshException(e.messageOrClassName)
                        }
                    }
                }
            } catch (e: IOException) {
                throw e
            } catch (e: BaseFileSystem.InvalidNameException) {
                throw e
            } catch (e: Exception) {
                throw IOException(e.messageOrClassName)
            }
            // password is only used when no private key is set
            val pwd = if (pk == null) passphrase ?: userInfo.getOrNull(1) else null
            // Reached only when neither a password nor a passphrase is available but a fingerprint
            // is stored. The InvalidNameException lets the caller ask the user for credentials.
            if (pwd == null && passphrase == null && fingerprint != null) throw BaseFileSystem.InvalidNameException()

            val s = SshSession(silent)
            try {
                // A failed connection is reported as InvalidNameException, which
                // connectWithoutPrompt turns into "Authentication failed".
                s.connect(host, port, user, pwd, pk, "SSH-2.0-Xplore-${app.versionName}")
            } catch (e: SshConnection.ConnectException) {
                throw BaseFileSystem.InvalidNameException(e.messageOrClassName)
            }

            val c = SftpClient(s)
            sftpClient = c
            session = s
            // An empty path is checked as "/", so mode always comes from a real stat.
            val path = uri?.path?.takeIf(CharSequence::isNotEmpty) ?: "/"
            mode = c.stat(path).permissions
            return c
        }
    }

    /**
     * Takes the same lock as connect, so teardown never interleaves with a connect in progress.
     * The finally block clears both references even if close throws, so the next connect starts a
     * fresh session.
     */
    fun disconnect() {
        createAsyncTask({
            synchronized(this@SftpFile) {
                try {
                    sftpClient?.close()
                    session?.disconnect()
                } finally {
                    sftpClient = null
                    session = null
                }
            }
        }) {}
    }

    override fun onOpened() {
        super.onOpened()
        disconnect()
    }

    override fun onPaneAdded(pane: Pane) {
        super.onPaneAdded(pane)
        disconnect()
    }

    /** Client of the connected session, for work that can't ask for a password. */
    val sftp: SftpClient get() = connectWithoutPrompt()

    /**
     * For callers that cannot prompt, so every authentication error arrives as a plain
     * IOException.
     */
    fun connectWithoutPrompt(): SftpClient = try {
        connect(false)
    } catch (e: BaseFileSystem.InvalidNameException) {
        throw IOException("Authentication failed")
    }

    /**
     * Rebuilds the query by copying every parameter except the one named by this key type, then
     * appends the new key. This keeps at most one stored key per type.
     */
    fun addHostKey(ke: HostKey) {
        val sKey = ke.key.toBase64(urlSafe = true)

        val old = uri ?: return
        old.buildUpon().run {
            clearQuery()
            old.queryParameterNames.forEach { if (it != ke.keyType) appendQueryParameter(it, old.getQueryParameter(it)) }
            appendQueryParameter(ke.keyType, sKey)
            updateUri(this)
        }
    }

    /**
     * Same rebuild for "fp_pass": a null argument removes the stored fingerprint.
     */
    fun storeFingerprint(bs: ByteArray?) {
        val old = uri ?: return
        old.buildUpon().run {
            clearQuery()
            old.queryParameterNames.forEach { if (it != "fp_pass") appendQueryParameter(it, old.getQueryParameter(it)) }
            bs?.let { appendQueryParameter("fp_pass", it.toBase64(urlSafe = true)) }
            updateUri(this)
        }
    }

    fun usePassphrase(pass: String?) {
        setText2(null)
        // connect uses this value to decrypt an encrypted private key, and in place of the URI
        // password when there is no key.
        passphrase = pass
    }

    private val privateKey: SshKey?
        get() {
            // Null when "pk" is absent; otherwise the URL-safe base64 bytes are parsed as a key.
            return (privateKeyParam ?: return null).decodeBase64(true).let { SshKey.parseKeyBytes(it) }
        }

    private fun updateUri(ub: Uri.Builder) {
        uri = ub.build()
        withSavedServers { applyUri(uri) }
    }

    class SshException(s: String) : BaseFileSystem.InvalidNameException(s)

    class HostKey(val keyType: String, val key: ByteArray, val fingerPrint: String, val unknown: Boolean) :
        BaseFileSystem.FileSystemException("")

    private inner class SshSession(private val isSilent: Boolean) : SshConnection() {
        init {
            socketTimeout = 15_000
        }

        override fun onBanner(message: String) {
            // Silent sessions ignore banners entirely.
            var msg = if (isSilent) return
            else message
            msg = msg.trim()
            if (msg.isEmpty()) return
            if (warningShown) return
            postDelayedCancellable { app.showToast(msg) }
            warningShown = true
        }

        @Throws(IOException::class)
        override fun verifyHostKey(keyType: String, encoded: ByteArray?, fingerPrint: String?) {
            // Only DSA, RSA and ECDSA keys are accepted.
            if (keyType != "DSA" && keyType != "RSA" && keyType != "ECDSA") throw IOException("Invalid key type: $keyType")

            // known host key of this type is stored as uri query parameter
            val a = uri?.getQueryParameter(keyType)?.decodeBase64(true)
            // contentEquals(null) is false, so a missing stored key never matches and always ends
            // up as a mismatch.
            if (encoded != null && encoded.contentEquals(a)) return
            if (isSilent) throw IOException("Server key mismatch")
            // The HostKey cause has unknown set to true when no key of this type was stored, and
            // false when the stored key differs. Silent sessions throw without this cause.
            throw IOException("Server key mismatch", HostKey(keyType, encoded ?: ByteArray(0), fingerPrint ?: "", a == null))
        }
    }
}
