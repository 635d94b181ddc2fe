/*
 * Opens a connection to an SMB host, either through smbj or through jcifs, and hands out entry
 * objects that fit whichever one succeeded. The constructor tries the requested protocol first and
 * falls back to the other. Only the smbj path stores a Session, so isConnected decides whether
 * getDirectory, getFile and getResource build RemoteDirectory, RemoteFile and AbstractRemoteEntry,
 * or SmbDirectory, HandleFile and HandleEntry. getTree reconnects the smbj session on demand.
 */
package com.ralrevel

import com.hierynomus.protocol.commons.socket.ProxySocketFactory
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.session.Session
import jcifs.UniAddress
import jcifs.smb.SmbAuthException
import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbFile
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

class SmbSession @Throws(IOException::class) constructor(val host: String, auth: NtlmPasswordAuthentication, smb2: Boolean = false, val connectTimeout: Int = 0, val readTimeout: Int = 0
    , val bufferSize: Int = 256*1024)
{
    val url: String = "smb://$host/"
    /**
     * Replaced by guest or anonymous credentials when the fallback in connectSession succeeds.
     */
    var auth: NtlmPasswordAuthentication = auth
        private set
    val isConnected: Boolean
        get() = connection != null
    /**
     * Non-null only after connectTree succeeds; close sets it back to null.
     */
    private var connection: Session? = null

    @Throws(IOException::class)
    private fun connectSession() {
        // jcifs 1.3.17 takes its timeouts from its global configuration.
        val sess = SmbFile(url, auth)
        try {
            sess.connect()
        } catch (e: SmbAuthException) {
            // With a named user no fallback is tried; otherwise one retry uses guest credentials
            // (anonymous when the guest was refused), and the original error is rethrown if that fails.
            val user = auth.username
            // E.g. user "bob" rethrows at once, an empty user retries as GUEST with an empty
            // password, and user GUEST retries as anonymous.
            if (!user.isNullOrEmpty() && !user.equals("GUEST", true)) throw e
            val newAuth = if (user.isNullOrEmpty()) NtlmPasswordAuthentication(auth.domain, "GUEST", "") else NtlmPasswordAuthentication.ANONYMOUS
            try {
                val newSess = SmbFile(url, newAuth)
                newSess.connect()
                auth = newAuth
            } catch (ex: IOException) {
                // The fallback's own failure is dropped in favour of the first authentication
                // error.
                throw e
            }
        }
    }

    @Throws(IOException::class)
    private fun connectTree()
    {
        val destHost   : String
        val destPort   : Int
        val colonIndex = host.indexOf(':')

        if (colonIndex != -1)
        {
            destHost = host.substring(0, colonIndex)
            // "nas:1445" gives host "nas" and port 1445; a non-numeric port such as "nas:x"
            // becomes an IOException.
            destPort =  try { host.substring(colonIndex + 1).toInt() }
                        catch (e: NumberFormatException) { throw IOException("Invalid port") }
        }
        else
        {
            destHost = host
            destPort = 445
        }

        val config = SmbConfig.builder()
        // connectTimeout is in seconds and is multiplied by 1000 for the socket factory; a value
        // of 0 leaves smbj's default for that timeout.
        if (connectTimeout != 0) config.withSocketFactory(ProxySocketFactory(connectTimeout * 1000))
        if (readTimeout    != 0) config.withTimeout(readTimeout.toLong(), TimeUnit.SECONDS)

        val pool = SMBClient(config.build())

        var fixedHost = destHost
        // On UnknownHostException the name is passed to smbj unresolved.
        fixedHost = try { // Use the resolved host address when the name can be resolved
            UniAddress.getByName(destHost, true).hostAddress
        } catch (e: UnknownHostException) { destHost }

        val transport = pool.connect(fixedHost, destPort)

        val authContext = AuthenticationContext(
              auth.username ?: "GUEST"
            , (auth.password ?: "").toCharArray()
            , auth.domain
        )

        try
        {
            // Connect the IPC$ share
            val tree = transport.authenticate(authContext)
            // Connecting IPC$ exercises the authenticated session before it is stored; on failure
            // the transport is closed and the error rethrown.
            tree.connectShare("IPC$")
            connection = tree
        }
        catch (ex: IOException)
        {
            transport.close()
            throw ex
        }
    }

    init {
        try {
            if (smb2) connectTree()
             else connectSession()
        } catch (ex: IOException) {
            // An unreachable host, a refused connection or an authentication failure is rethrown
            // at once. Any other failure tries the other protocol, and if that also fails, the
            // first error is thrown.
            if (ex is NoRouteToHostException || ex is ConnectException || ex is SmbAuthException) {
                throw ex
            }
            try {
                if (!smb2) connectTree()
                 else connectSession()
            } catch (ignore: Exception) {
                throw ex
            }
        }
    }

    private fun checkPath(path: String)
    {
        // Paths are relative to the host and begin with the share name, so a leading '/' is
        // rejected with an IOException.
        if (path.startsWith("/")) throw IOException("Unexpected '/' at start of path")
    }

    fun close()
    {
        // Errors from closing are ignored, and connection is always cleared, so isConnected turns
        // false afterwards.
        connection?.let { tree ->
            try {
                tree.close()
            } catch (ignore: IOException) {
            } finally {
                connection = null
            }
        }
    }

    fun getDirectory(path: String): DirectoryEntry {
        checkPath(path)
        return when
        {
            // The choice follows isConnected at call time, so after close new entries use the
            // jcifs-backed classes.
            isConnected -> RemoteDirectory(this, path)
            else        ->    SmbDirectory(this, path, null)
        }
    }

    fun getFile(path: String): FileEntry {
        checkPath(path)
        return when
        {
            isConnected -> RemoteFile(this, path)
            else        ->    HandleFile(this, path, null)
        }
    }

    fun getResource(path: String): Entry {
        checkPath(path)
        return when
        {
            isConnected -> AbstractRemoteEntry(this, path)
            else        -> HandleEntry(this, path, null)
        }
    }

    /**
     * Synchronized, so only one caller at a time can run the reconnect. When the underlying smbj
     * connection has dropped, connectTree builds a new Session, and that new one is returned. A
     * null connection, as in jcifs mode or after close, throws "Not connected".
     */
    @Synchronized
    @Throws(IOException::class)
    fun getTree(): Session
    {
        return connection?.let {
           if (!it.connection.isConnected)
                connectTree()
           connection
        }
        ?: throw IOException("Not connected")
    }
}
