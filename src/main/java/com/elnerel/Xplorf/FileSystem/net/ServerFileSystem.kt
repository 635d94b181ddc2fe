/*
 * Maps list entries that carry a server onto that server's operations. Streams, content checks and
 * parent directory creation all go to the server found through ServerProvider, and requireServer
 * throws FileNotFoundException when there is none. getUid builds a uri from the server's user info
 * and path, adds the entry's path for children, and adds a sorted query of id and parameters for
 * parameterised entries. Search, delete, rename, create-dir and streaming are reported as
 * supported unconditionally.
 */
package com.elnerel.Xplorf.FileSystem.net

import android.net.Uri
import com.selrevan.util.hostNotNull
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.WeakHashMap

abstract class ServerFileSystem<T: ServerEntry>(app: App): BaseFileSystem(app) {
    interface ServerProvider {
        val server: ServerEntry
    }

    /**
     * Keys are weak, so an entry stays only while its Uri is strongly reachable elsewhere;
     * getOrCreate locks on the map itself.
     */
    class CallbackMap: WeakHashMap<Uri, Callback>() {
        // Returns the callback registered for the uri, creating and registering one if there is none
        @Suppress("UNCHECKED_CAST")
        fun <T: Callback> getOrCreate(uri: Uri, creator: () -> T): T = synchronized(this) {
            (get(uri) ?: creator().also {
                put(uri, it)
            }) as T
        }
    }

    interface Callback {
        fun accept(uri: Uri)
    }

    /**
     * An entry whose server is connected gets a child entry of that server; otherwise the server
     * is asked for its info, and any exception yields null.
     */
    fun createParentDirFor(le: ListEntry): DirEntry? =
            if (hasDirectFileAccess(le)) createDirEntry(le)
            else try {
                findServer(le)?.getServerInfo(le)
            } catch (_: Exception) { null }

    open fun hasContent(le: ListEntry): Boolean {
        return requireServer(le).supportsLogin()
    }

    protected fun requireServer(le: ListEntry): T =
            findServer(le) ?: throw FileNotFoundException("Can't get server for $le")

    @Suppress("UNCHECKED_CAST")
    protected fun findServer(le: ListEntry): T? =
            (le as? ServerProvider)?.server as T?

    override fun getUid(le: ListEntry): Uri {
        val server = findServer(le)
        // The entry counts as a child when it is not the server object itself, so only then is its
        // path added to the uri.
        return buildUri(le,
                server?.userInfo,
                server?.pathString,
                server != le,
                { uriBuilder ->
                    // Query consists of the optional id followed by the parameters sorted by name
                    if (le is ServerEntry.ServerParams) {
                        val query = StringBuilder()
                        // An empty id is left out of the query entirely.
                        val id = le.id.takeIf { it.isNotEmpty() }
                        if (id != null) query.append("id=").append(Uri.encode(id))

                        val params = le.params
                        if (params != null) {
                            // Example: id "x" and params {b="2", a=""} give "id=x&a&b=2", because
                            // an empty value writes the name alone.
                            params.toList().sortedWith(KeyComparator<String>()).forEach { p ->
                                if (query.isNotEmpty()) query.append('&')
                                query.append(p.first)
                                val v = p.second
                                if (v.isNotEmpty()) query.append('=').append(Uri.encode(v))
                            }
                        }

                        // encodedQuery is used because the values were already passed through
                        // Uri.encode, so they are not encoded a second time.
                        if (query.isNotEmpty()) uriBuilder.encodedQuery(query.toString())
                    }
                })
    }

    /** Uri of the scheme, with the server's user info and path as authority; a child entry adds its path. */
    private fun buildUri(le: ListEntry, userInfo: String?, serverPath: String?, isChild: Boolean, setQuery: (Uri.Builder) -> Unit): Uri =
        Uri.Builder().scheme(scheme).apply {
            // Example: user info "u" with no server path gives authority "u@"; with no user info
            // the path alone is used.
            encodedAuthority(if (userInfo != null) "$userInfo@${serverPath ?: ""}" else serverPath)
            if (isChild) path(le.path)
            setQuery(this)
        }.build()

    private class KeyComparator<K: Comparable<K>>: Comparator<Pair<K, *>> {
        override fun compare(o1: Pair<K, *>, o2: Pair<K, *>) = compareValues(o1.first, o2.first)
    }

    /**
     * An entry with no server counts as having no direct access.
     */
    override fun hasDirectFileAccess(le: ListEntry): Boolean =
            findServer(le)?.isConnected ?: false

    override fun supportsSearch(): Boolean = true
    override fun canDelete(de: DirEntry) = true
    override fun canCreateDir(de: DirEntry) = true
    override fun canRename(le: ListEntry) = true

    override fun supportsStreaming() = true

    /**
     * Here the Int position goes in the second argument with zero as the third;
     * openStreamFromPosition does the reverse with a Long.
     */
    override fun openInputStreamAt(le: ListEntry, pos: Int): InputStream =
            requireServer(le).openInputStream(le, pos, 0)

    override fun openStreamFromPosition(le: ListEntry, pos: Long): InputStream =
            requireServer(le).openInputStream(le, 0, pos)

    /**
     * Only entries with a parent report metadata, so a top-level entry does not.
     */
    open fun hasMetadata(le: ListEntry) = le.parent != null
    open fun canEdit(de: DirEntry) = true

    fun createDirEntry(le: ListEntry) = findServer(le)?.let { ServerEntry.ServerChildEntry(it) }

    companion object {
        /**
         * Host plus port, with the port left out when the uri has none (-1): "example.org:2121" or
         * "example.org".
         */
        fun formatAuthority(url: Uri): String {
            val host = url.hostNotNull
            val port = url.port
            return if (port != -1) "$host:$port" else host
        }
    }
}
