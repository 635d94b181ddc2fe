/*
 * Lends a ListEntry a temporary content uri of the form base plus numeric id. callProvider
 * acquires this provider in-process and hands the entry to runWithEntry, which registers it in a
 * shared table, runs the caller's block with the uri, then unregisters it. getType, query and
 * openFile map the uri back through findEntry. openFile serves a readable local file directly,
 * else a proxy descriptor on API 26+, else a pipe filled from the entry's stream.
 */
package com.elnerel.Xplorf

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.storage.StorageManager
import android.util.SparseArray
import androidx.core.content.ContextCompat
import com.elnerel.Xplorf.entry.ListEntry
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class WorkContentProvider : BaseFileProvider() {
    /**
     * Maps id to pending item; every read and write is synchronized on this array.
     */
    private val entries = SparseArray<PendingItem>()

    companion object {
        private const val AUTHORITY = "com.selrevan.Xplore.WorkContenu"
        private const val contentUriBase = "content://$AUTHORITY/"

        @SuppressLint("Recycle")
        fun <T> callProvider(
            le: ListEntry,
            acceptNull: Boolean = false,
            position: Int = 0,
            block: (cr: ContentResolver, uri: Uri)->T
        ): T? {
            val cr = le.app.contentResolver
            val pc = cr.acquireContentProviderClient(AUTHORITY)
                ?: if (acceptNull) return null else throw IllegalStateException("Can't get WorkContentProvider")
            try {
                // Direct access to runWithEntry requires the provider instance to live in this
                // process.
                val provider = pc.localContentProvider as WorkContentProvider
                val r = provider.runWithEntry(le, position, cr, block)
                // A null result is returned only when acceptNull is set; otherwise the client is
                // released and the exception below is thrown.
                if (r != null || acceptNull) return r
            } finally {
                pc.release()
            }

            throw IllegalStateException("Can't get WorkContentProvider")
        }
    }

    private fun findEntry(uri: Uri): PendingItem? {
        val path = uri.toString()
        return if (path.startsWith(contentUriBase)) {
            val idStr = path.substring(contentUriBase.length)
            // The suffix must be the decimal id, so ".../12345" gives 12345; a non-numeric suffix
            // makes toInt throw.
            val id = idStr.toInt()
            synchronized(entries) { entries[id] }
        } else null
    }

    // The entry is reachable through its content uri only while the block runs.
    private fun<T> runWithEntry(entry: ListEntry, position: Int, cr: ContentResolver, block: (cr: ContentResolver, uri: Uri)->T): T {
        // The key is the hash code, so entries with equal hashes get the same uri and slot.
        val id = entry.hashCode()
        synchronized(entries) { entries.put(id, PendingItem(entry, position)) }
        try {
            val uri = Uri.parse(contentUriBase + id)
            return block(cr, uri)
        } finally {
            // Removal sits in finally so the uri stops resolving even when the block throws.
            synchronized(entries) { entries.remove(id) }
        }
    }

    override fun getType(uri: Uri): String? = findEntry(uri)?.mimeType

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val m = ParcelFileDescriptor.parseMode(mode)
        try {
            val item = findEntry(uri) ?: throw FileNotFoundException("No content: $uri")
            val path = item.path
            // Cases are tried in order; the first that applies serves the file.
            return when {
                path != null && File(path).canRead() -> ParcelFileDescriptor.open(File(path), m)
                // A negative size skips the proxy and falls through to the pipe.
                isAtLeastO && Build.VERSION.SDK_INT >= 26 && item.size >= 0 -> {
                    val sm = ContextCompat.getSystemService(app, StorageManager::class.java)!!
                    val cb = ProxyFileCallback(item, m)
                    // Proxy reads are answered on the callback's own thread looper.
                    sm.openProxyFileDescriptor(m, cb, Handler(cb.thread.looper))
                }
                else -> {
                    // The helper writes on a background thread, copying the entry stream opened at
                    // position into the pipe; closing the write end gives the reader end of file.
                    openPipeHelper(uri, item.mimeType ?: "*/*", null, item) { output: ParcelFileDescriptor, _: Uri, _: String, _: Bundle?, item: PendingItem? ->
                        check(item != null)
                        output.use {
                            try {
                                FileOutputStream(it.fileDescriptor).use { out ->
                                    item.run {
                                        openStreamWithMode(position).use {
                                            it.copyTo(out)
                                        }
                                    }
                                }
                            } catch (e: IOException) {
                                // Copy errors are only logged; the reader just sees the data end
                                // early.
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // IO failures are rewrapped as FileNotFoundException, the type openFile reports.
            throw FileNotFoundException("Unable to open $uri")
        }
    }

    override fun query(
        uri: Uri, projection: Array<String>?,
        selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        // Unknown uris yield no cursor.
        val item = findEntry(uri) ?: return null
        // Without a projection the pending item itself is the cursor, already built over the
        // default projection.
        val projection = projection
            ?: return item

        return EntryCursor(item.entry, projection)
    }

    /**
     * Pairs the entry with a start position and is itself a cursor over the default columns, which
     * lets query return it as is.
     */
    private class PendingItem(le: ListEntry, val itemPosition: Int)
        : EntryCursor(le, FileContentProvider.defaultProjection())
}
