/*
 * Provides the common base for content providers that expose file-system entries: the
 * data-changing provider calls do nothing, and metadata queries are answered by a one-row cursor
 * built from a ListEntry. File contents are served through ProxyFileCallback, which turns
 * random-offset descriptor reads into one reused sequential input stream and accepts only strictly
 * sequential writes into a new output stream. TrackedEntryCursor shares state with these
 * callbacks: each callback raises its openCount when created, lowers it on release, and refreshes
 * openedAt on every read and write. Each callback owns a HandlerThread, started at construction
 * and quit in onRelease.
 */
package com.elnerel.Xplorf

import android.content.ContentProvider
import android.content.ContentValues
import android.database.AbstractCursor
import android.net.Uri
import android.os.Build
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.OsConstants
import com.ralrevel.LimitedInputStream
import com.selrevan.util.closeSliently
import com.selrevan.util.messageOrClassName
import com.selrevan.util.hasFlag
import com.selrevan.util.readFully
import com.selrevan.util.skipFully
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem
import com.elnerel.Xplorf.entry.ListEntry
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

abstract class BaseFileProvider : ContentProvider() {
    protected val app get() = context!!.applicationContext as App

    /**
     * Changes through the provider API are not supported: delete and update report zero affected
     * rows, and insert returns null.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Android creates content providers before Application.onCreate runs, so App.ensureInitialized
     * is called here before any query can reach the provider.
     */
    override fun onCreate(): Boolean {
        App.ensureInitialized()
        return true
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    /**
     * Exposes exactly one row. Each column is resolved by its name, not its index, so any
     * projection order works and unknown column names read as null.
     */
    protected abstract class MetadataCursor(private val columns: Array<String>) : AbstractCursor() {
        abstract val size: Long
        abstract val dateModified: Long
        abstract val path: String?
        abstract val mimeType: String?
        abstract val displayName: String?

        override fun getColumnNames(): Array<String> = columns

        override fun getCount(): Int = 1

        override fun getDouble(columnIndex: Int): Double = getLong(columnIndex).toDouble()

        override fun getFloat(columnIndex: Int): Float = getLong(columnIndex).toFloat()

        override fun getInt(columnIndex: Int): Int = getLong(columnIndex).toInt()

        /**
         * Every numeric getter goes through the string form: a SIZE of "1024" gives 1024, while a
         * null or non-numeric value such as a display name gives 0.
         */
        override fun getLong(columnIndex: Int): Long {
            getString(columnIndex)?.let {
                try {
                    return it.toLong()
                } catch (e: NumberFormatException) {
                    // Value is not a number
                }
            }
            return 0
        }

        override fun getShort(columnIndex: Int): Short = getLong(columnIndex).toShort()

        override fun getString(columnIndex: Int): String? = when (getColumnName(columnIndex)) {
            OpenableColumns.DISPLAY_NAME -> displayName
            OpenableColumns.SIZE -> size.toString()
            DocumentsContract.Document.COLUMN_MIME_TYPE -> mimeType
            MediaStore.MediaColumns.DATA -> path
            MediaStore.MediaColumns.DATE_MODIFIED -> dateModified.toString()
            else -> null
        }

        /**
         * Follows getString, so SIZE and DATE_MODIFIED are never null, but an absent path or MIME
         * type is.
         */
        override fun isNull(columnIndex: Int): Boolean = getString(columnIndex) == null
    }

    protected open class EntryCursor(val entry: ListEntry, projection: Array<String>)
        : MetadataCursor(projection) {

        override val size: Long get() = entry.size
        override val dateModified: Long get() = entry.length
        /**
         * A file path is offered only for entries bound to a MediaStoreFileSystem; for any other
         * entry the DATA column is null.
         */
        override val path: String? get() = (entry.onBind() as? MediaStoreFileSystem)?.let { entry.path2 }
        override val mimeType: String? get() = entry.mimeType
        override val displayName: String get() = entry.name2

        @Throws(IOException::class)
        open fun openStream(): InputStream = entry.resolveFileSystem().openInputStream(entry, 4)
        fun openStreamWithMode(mode: Int): InputStream = entry.resolveFileSystem().openInputStream(entry, mode)
    }

    /**
     * Records when its entry was last used and how many ProxyFileCallback instances hold it open.
     * openedAt is set at construction and moved forward by each touch.
     */
    protected class TrackedEntryCursor(entry: ListEntry) : EntryCursor(entry, FileContentProvider.defaultProjection()) {
        var openedAt = 0L
            private set
        var openCount = 0

        init {
            touch()
        }

        fun touch() {
            openedAt = System.currentTimeMillis()
        }
    }

    /**
     * The size is copied once from link at construction. check throws IllegalStateException if it
     * is negative, because onGetSize and the read length clamp in onRead rely on it.
     */
    protected class ProxyFileCallback(link: EntryCursor, private val mode: Int) : ProxyFileDescriptorCallback() {
        private val tracker = link as? TrackedEntryCursor
        private val entry = link.entry
        private val size = link.size
        val thread = HandlerThread("FileContentProvider")
        init {
            check(size >= 0)
        }

        /**
         * input is the open read stream and position is the file offset it will read next; output
         * and outputPosition play the same role for writing.
         */
        private var input: InputStream? = null
        private var position = 0L
        private var output: OutputStream? = null
        private var outputPosition = 0L

        init {
            log { "opened: ${entry.path2}" }
            // openCount changes under the tracker's lock, both here and in onRelease, so
            // concurrent opens and releases of one entry do not lose updates.
            tracker?.let { synchronized(it) { it.openCount += 1 } }

            thread.start()
        }

        override fun onGetSize(): Long {
            log { "get size" }
            return size
        }

        override fun onRead(offset: Long, a_size: Int, data: ByteArray): Int {
            log { "read @$offset, size=$a_size" }
            tracker?.touch()
            // Clamps the read to the end of the file: with size 1000, offset 900 and a_size 4096,
            // toRead is 100.
            val toRead = minOf(size - offset, a_size.toLong()).toInt()
            try {
                input.let { i ->
                    if (i != null) {
                        val skip = offset - position
                        log { "skip: $skip" }
                        // A small forward seek reuses the stream: from position 1000, a read at
                        // offset 5000 skips 4000 bytes. A backward seek, or a jump of more than
                        // 512000 bytes, closes the stream so that it is reopened at the new offset
                        // below.
                        if (skip < 0 || skip > 512000) {
                            log { "close stream" }
                            i.closeSliently()
                            input = null
                        } else {
                            i.skipFully(skip)
                            position = offset
                        }
                    }
                }

                // Opens a stream lazily, at the requested offset, on the first read or after the
                // stream was dropped. It requires the mode to carry the MODE_READ_ONLY flag.
                val i = input ?: run {
                    log { "open in stream" }
                    check(mode.hasFlag(ParcelFileDescriptor.MODE_READ_ONLY)) { "File is not opened for reading" }
                    val s = entry.openStreamAt(offset)
                    input = s
                    position = offset
                    s
                }
                i.readFully(data, 0, toRead)
                position += toRead
            } catch (e: Throwable) {
                log { "error: ${e.messageOrClassName}" }
                throw ErrnoException("onRead", OsConstants.EFAULT, e)
            }
            return toRead
        }

        override fun onRelease() {
            log { "release" }
            try {
                // Lowers the open count and refreshes the access time under the same lock used at
                // construction.
                tracker?.let { synchronized(it) { it.touch(); it.openCount -= 1 } }
                input?.closeSliently()
                output?.let {
                    // When the caller neither truncated nor wrote up to the old size, the file
                    // ends up shorter than before, so this is logged.
                    if (!mode.hasFlag(ParcelFileDescriptor.MODE_TRUNCATE) && outputPosition < size)
                        App.log("ProxyReader: caller didn't write till end of file")
                    try {
                        it.close()

                        // The file system is told the transfer is complete only after the output
                        // stream has closed without error.
                        entry.resolveFileSystem().onTransferComplete(null)
                    } catch (e: java.lang.Exception) {
                        log { "error: ${e.messageOrClassName}" }
                        throw ErrnoException("onRelease", OsConstants.EFAULT, e)
                    }
                }
            } finally {
                // The handler thread is quit even when closing the output fails.
                thread.quitSafely()
            }
        }

        override fun onWrite(offset: Long, a_size: Int, data: ByteArray): Int {
            log { "write @$offset, size=$a_size" }
            tracker?.touch()
            try {
                // The output stream is created on the first write, which requires MODE_CREATE.
                output ?: run {
                    log { "open write stream" }
                    check(mode.hasFlag(ParcelFileDescriptor.MODE_CREATE)) { "File can't be created" }
                    // A first write that starts past 0 keeps the existing prefix: at offset 4096,
                    // the first 4096 bytes of the current content are read and written into the
                    // new stream ahead of the caller's data.
                    val oldData = if (offset > 0)
                        LimitedInputStream(entry.openStream(), offset).use { i -> i.readBytes() }
                    else null

                    val fs = entry.resolveFileSystem()
                    // Creates the file by name in its parent when the entry has one; otherwise the
                    // output stream is requested for the entry itself.
                    val s = entry.parent?.let {
                        fs.createNewOutputStream(it, entry.name2)
                    } ?: fs.createNewOutputStream(entry, null)

                    if (oldData != null)
                        s.write(oldData)


                    output = s
                    outputPosition = offset
                }

                // Writes must be contiguous: after 4096 bytes at offset 0, the next write must be
                // at 4096, and any other offset fails with EFAULT.
                if (outputPosition != offset)
                    throw IOException("bad write offset $offset, expecting $outputPosition")
                output!!.write(data, 0, a_size)
                outputPosition += a_size
            } catch (e: Throwable) {
                log { "error: ${e.messageOrClassName}" }
                throw ErrnoException("onWrite", OsConstants.EFAULT, e)
            }
            return a_size
        }

        private fun log(msg: () -> String) {
        }
    }

    companion object {
        /**
         * ProxyFileDescriptorCallback exists only from API 26 (Android O), so this flag tells the
         * rest of the code whether proxy descriptors are available.
         */
        val isAtLeastO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
