/*
 * Keeps the media store in step with files on disk. scanFile scans one path and then corrects the
 * store's recorded size when it differs from the file's length, and countEntries counts store rows
 * whose path lies under a folder. queuePath and flushPending both lock on the instance to batch
 * folders: queued paths are pruned of nesting, and a flush expands them into file paths on a
 * background task and scans them all in one request.
 */
package com.elnerel.Xplorf

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.contentValuesOf
import com.selrevan.util.createAsyncTask
import com.elnerel.Xplorf.utils.MediaUtils
import java.io.File

class MediaScanner(ctx: Context) {
    /**
     * Null when nothing is queued; created by queuePath, then handed off and cleared by
     * flushPending.
     */
    private var pendingPaths: MutableList<String>? = null
    private val context: Context = ctx

    fun scanFile(contentUri: Uri, path: String, mimeType: String?) {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(path),
            mimeType?.let { arrayOf(it) }
        ) { scannedPath, _ ->
            val f = File(scannedPath)
            // Runs in the scan-completed callback and skips directories and files that no longer
            // exist.
            if (f.exists() && !f.isDirectory) {
                val cr = context.contentResolver
                cr.query(
                    contentUri,
                    arrayOf("_id", "_size"),
                    "_data=?",
                    arrayOf(scannedPath),
                    null
                )?.use {
                    if (it.moveToFirst()) {
                        val sz = f.length()
                        // Only a mismatch triggers an update; for example, if the store records 0
                        // but the file has 4096 bytes, the row's _size becomes 4096.
                        if (it.getLong(1) != sz) {
                            cr.update(
                                contentUri,
                                contentValuesOf("_size" to sz),
                                "_id=" + it.getLong(0),
                                null
                            )
                        }
                    }
                }
            }
        }
    }

    /** How many files the media store lists under path. */
    fun countEntries(path: String): Int =
        context.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf("_id"), "_data LIKE ?", arrayOf("$path/%"), null)
            ?.use { it.count } ?: 0

    fun flushPending() {
        synchronized(this) {
            // The list reference goes to the background task and the field is nulled, so later
            // queuePath calls start a new list instead of changing the one being scanned.
            pendingPaths?.let { paths ->
                createAsyncTask({
                    val all = ArrayList<String>(1000)
                    for (path in paths) {
                        PathCollector.INSTANCE.collectPaths(File(path), all)
                    }
                    MediaScannerConnection.scanFile(context, all.toTypedArray(), null, null)
                }, onPostExecute = { })
                pendingPaths = null
            }
        }
    }

    fun queuePath(path: String) {
        synchronized(this) {
            val l = pendingPaths ?: ArrayList<String>().also { pendingPaths = it }
            var i = l.size
            // Walks backwards so removeAt does not shift entries still to be checked; if isSubPath
            // holds with the entry first the new path is dropped, and if it holds with the new
            // path first the entry is removed.
            while (--i >= 0) {
                val p = l[i]
                when {
                    MediaUtils.isSubPath(p, path) -> return
                    MediaUtils.isSubPath(path, p) -> l.removeAt(i)
                }
            }
            l.add(path)
        }
    }
}
