/*
 * Exposes a FAT volume on a USB OTG device as a browsable file system for the app's panes. Each
 * list entry is mapped to a FAT item in one of two ways: wrapper entries hand theirs over directly
 * through FatEntryHolder, and any other entry is found by walking its "USB[id]/..." path from the
 * FAT root. Directory listing turns FAT items into directory, image, video, audio or plain file
 * entries. File reads and writes pass through streams that buffer one cluster at a time. The root
 * entry carries an eject action, and renaming the root sets the volume label.
 */
package com.elnerel.Xplorf.FileSystem.usb

import android.hardware.usb.UsbDevice
import com.ralrevel.MimeTypes
import com.selrevan.fat.DosTimes
import com.selrevan.fat.FatDirectory
import com.selrevan.fat.FatFile
import com.selrevan.fat.FatItem
import com.selrevan.fat.FatRoot
import com.selrevan.util.afterLastSlash
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.getParentPath
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.HiddenFiles
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem
import com.elnerel.Xplorf.entry.AudioEntry
import com.elnerel.Xplorf.entry.VideoEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryMenu
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.ListItems
import com.elnerel.Xplorf.pane.Pane
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * fat32 supplies the root directory, serial number, volume label and cluster size; fsId is derived
 * from it once, in init.
 */
class UsbOtgFileSystem(app: App, val usbDevice: UsbDevice, private val fat32: DosTimes) : LocalFileSystem(app) {
    private val fsId: String
    private val label = "USB OTG"
    private val schemeName = "fat"

    init {
        val id = fat32.serialNumber
        // The 32-bit serial is split into its high and low 16 bits, each printed as four hex
        // digits; for example, serial 0x00120A0B gives "0012-0A0B".
        fsId = "%04x-%04X".format((id ushr 16) and 0xffff, id and 0xffff)
    }

    /** Entries that carry their FAT item directly, so no path lookup is needed. */
    private interface FatEntryHolder {
        fun getFatEntry(): FatItem
    }

    /**
     * Returns false only when nothing was resolved; otherwise it deletes the item and returns
     * true. Shared by delete2 and setWritable.
     */
    private fun removeEntry(e: FatItem?): Boolean {
        if (e == null) return false
        e.delete()
        return true
    }

    /**
     * Holder entries skip the path walk entirely; any other entry is resolved from path2, and null
     * means the path did not resolve.
     */
    private fun toFatEntry(entry: ListEntry): FatItem? = when (entry) {
        is FatEntryHolder -> entry.getFatEntry()
        else -> resolvePath(entry.path2)
    }

    /**
     * Every path on this volume starts with this prefix, and it doubles as the root entry's name.
     */
    private fun makeRootPath() = "USB[$fsId]"

    // Walks from the FAT root along the path below "USB[id]/"
    private fun resolvePath(path: String): FatItem? {
        val prefix = makeRootPath()
        if (path.length <= prefix.length || !path.startsWith(prefix) || path[prefix.length] != '/')
            return null
        val fullPath = path.substring(prefix.length + 1)
        val parts = fullPath.split('/')
        var e: FatItem? = fat32.root
        try {
            for (part in parts) {
                e = (e as? FatDirectory)?.findEntry(part) ?: return null
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return e
    }

    /**
     * Reports false when the parent does not resolve to a directory or when the lookup throws.
     */
    override fun exists2(parentDir: DirEntry, name: String): Boolean {
        return try {
            (toFatEntry(parentDir) as? FatDirectory)
                ?.findEntry(name) != null
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The new entry's time comes from the current clock rather than from the directory entry on
     * disk.
     */
    override fun createDirectory(parentDir: DirEntry, name: String): DirEntry {
        val fde = toFatEntry(parentDir) as? FatDirectory ?: throw IOException("Can't create dir")
        val newFde = fde.createDirectory(name)
        return FatDirEntry(this, newFde, System.currentTimeMillis())
    }

    /**
     * List item for the volume root. Its name is the root path, its display name is the volume
     * label, and getFatEntry returns the FAT root, so toFatEntry needs no path lookup for it.
     */
    class UsbOtgRoot(fs: BaseFileSystem, parentEntry: Long) : ListItems(fs, parentEntry), FatEntryHolder {
        private val usbFileSystem get() = fileSystem as UsbOtgFileSystem
        private var modifiedTime: Long = 0
        private var createdTime: Long = 0
        private val iconRes: Int

        init {
            pathPrefix = ""
            name = (fs as UsbOtgFileSystem).makeRootPath()
            isExpandable = true
            iconRes = R.drawable.le_usb
        }

        override val lastModified: Long get() = modifiedTime
        override fun getVolumePath(): String = usbFileSystem.makeRootPath()
        fun getCreatedTime(): Long = createdTime
        override val displayName: String get() = usbFileSystem.fat32.volumeLabel
        override fun getFatEntry(): FatItem = usbFileSystem.fat32.root

        /**
         * Builds a new one-item list on each access; its only action unmounts this device.
         */
        override val children get() = listOf<EntryMenu>(object
            : EntryMenu(app, R.drawable.le_usb, R.string.eject) {
            override fun execute(browser: Browser, pane: Pane) {
                UsbOtg.unmountDevice(browser, usbFileSystem.usbDevice, false)
            }
        })

        override fun getIconRes(): Int = iconRes
    }

    /**
     * Wrappers that keep their FAT item, so later operations on them skip path resolution.
     * listDirectory creates FatDirItem for images, FatFileItem for video and FatFileLink for
     * audio.
     */
    private class FatDirEntry(fs: BaseFileSystem, private val entry: FatDirectory, fileTime: Long)
        : DirEntry(fs, fileTime), FatEntryHolder {
        override fun getFatEntry(): FatDirectory = entry
    }

    private class FatFileEntry(fs: BaseFileSystem, private val entry: FatFile)
        : FileEntry(fs), FatEntryHolder {
        override fun getFatEntry(): FatFile = entry
    }

    private class FatDirItem(fs: BaseFileSystem, private val entry: FatFile)
        : ImageEntry(fs), FatEntryHolder {
        override fun getFatEntry(): FatFile = entry
    }

    private class FatFileItem(fs: BaseFileSystem, private val entry: FatFile)
        : VideoEntry(fs), FatEntryHolder {
        override fun getFatEntry(): FatFile = entry
    }

    private class FatFileLink(fs: BaseFileSystem, private val entry: FatFile)
        : AudioEntry(fs), FatEntryHolder {
        override fun getFatEntry(): FatFile = entry
    }

    /**
     * The root can be renamed as well: renameEntry then sets the volume label.
     */
    override fun canRename(entry: ListEntry) = entry is UsbOtgRoot || super.canRename(entry)
    override fun isEditable(entry: ListEntry) = true

    /**
     * A path exists exactly when resolvePath can walk it from the root.
     */
    override fun fileExists(path: String) = resolvePath(path) != null

    // Buffers writes into cluster-sized chunks
    private class FatOutputStream(fat32: DosTimes, private val entry: FatFile) : OutputStream() {
        private val buf = ByteArray(fat32.clusterSize)
        private var bufPos = 0
        private var filePos = 0L

        /**
         * Single-byte writes are refused with IllegalArgumentException, so callers must write
         * arrays.
         */
        fun rejectByte(b: Int): Nothing = throw IllegalArgumentException()

        override fun close() {
            flush()
            entry.size = filePos
            entry.syncParent()
        }

        override fun flush() {
            if (bufPos > 0) {
                entry.writeAt(filePos, buf, bufPos)
                filePos += bufPos
                bufPos = 0
            }
        }

        override fun write(b: Int) = rejectByte(b)

        /**
         * Copies as much as fits in the free part of the buffer and flushes each time it fills, so
         * one call can span several clusters.
         */
        override fun write(buffer: ByteArray, start: Int, size: Int) {
            var bytesLeft = size
            var srcPos = start
            while (bytesLeft > 0) {
                val sz = minOf(bytesLeft, buf.size - bufPos)
                System.arraycopy(buffer, srcPos, buf, bufPos, sz)
                srcPos += sz
                bytesLeft -= sz
                bufPos += sz
                if (bufPos == buf.size) flush()
            }
        }
    }

    /**
     * When newName is given, parent must be a directory, an existing file of that name is deleted
     * first, and an existing directory of that name is an error. When newName is null, parent is
     * the file itself: it is deleted and recreated under the same name in its own parent. size and
     * lm are passed on to createFile.
     */
    override fun createNewOutputStream(parent: ListEntry, newName: String?, size: Long, lm: Long?): OutputStream {
        val pe = toFatEntry(parent) ?: throw IOException("Can't resolve path")
        val fde: FatDirectory
        val fileName: String
        if (newName != null) {
            fde = pe as? FatDirectory ?: throw IOException("Not dir")
            val ef = fde.findEntry(newName)
            fileName = newName
            if (ef != null) {
                if (ef !is FatFile) throw IOException("Can't create file, it is existing directory")
                ef.delete()
            }
        } else {
            pe.delete()
            fileName = pe.name
            fde = pe.parent
        }
        return FatOutputStream(fat32, fde.createFile(fileName, size, lm))
    }

    override fun isDirectory2(path: String): Boolean {
        val parent = getParentPath(path) ?: return false
        val pde = resolvePath(parent) as? FatDirectory ?: return false
        val newName = afterLastSlash(path)
        pde.createDirectory(newName)
        return true
    }

    /**
     * deleteBackingFile is ignored; the result is false only when the entry does not resolve.
     */
    override fun delete2(e: ListEntry, deleteBackingFile: Boolean)
            = removeEntry(toFatEntry(e))

    override fun setWritable(fullPath: String, set: Boolean)
            = removeEntry(resolvePath(fullPath))

    override fun getFileSize(fullPath: String): Long {
        return resolvePath(fullPath)?.entry?.modificationTime ?: -1
    }

    override fun deleteFile(dir: DirEntry, fileName: String, deleteBackingFile: Boolean): Boolean {
        return setWritable(dir.childPath(fileName), deleteBackingFile)
    }

    override fun renameFile(srcPath: String, dstPath: String): Boolean {
        return false
    }

    override val typeName: String get() = label

    override val scheme: String get() = schemeName

    /**
     * Resolves the parent directory (returning silently if that fails), reserves capacity, and
     * adds one entry per FAT item under its own name.
     */
    override fun listDirectory(lister: DirListing) {
        val parentEntry = lister.parentDir
        val path = lister.path
        val fde = toFatEntry(parentEntry) as? FatDirectory ?: return
        try {
            val entries = fde.entries
            lister.ensureCapacity(entries.size)
            for (e in entries) {
                val name = e.name
                // The "." and ".." links are not listed, and empty names are skipped, which also
                // keeps name[0] from failing.
                if (name == "." || name == "..") continue
                if (name.isEmpty()) continue
                val startsWithDot = name[0] == '.'
                val fullPath = path + name
                // Dot-prefixed names are always hidden; the hidden-files list is consulted only
                // when the lister filters.
                val isHidden: Boolean = when {
                    startsWithDot -> true
                    lister.hasFilter && HiddenFiles.INSTANCE.isHiddenFile(fullPath) -> true
                    else -> false
                }

                val de: ListEntry = when (e) {
                    is FatDirectory -> {
                        val dirEntry = FatDirEntry(this, e, e.entry.modificationTime)
                        // Only when filtering, the directory's children are scanned to set whether
                        // it can be expanded.
                        if (lister.hasFilter) onEntryChanged(dirEntry, fullPath)
                        dirEntry
                    }
                    else -> {
                        val fatFile = e as FatFile
                        val size = fatFile.size
                        val ext = app.mimeTypeOf(fileExtensionLowerCase(name))
                        val mimeType = MimeTypes.INSTANCE.mimeForExtension(ext)

                        // Media types are tried only with a filter and a known MIME type, in the
                        // order image, video, audio; the first match wins.
                        val fileLikeEntry: FileEntry? = when {
                            mimeType == null || !lister.hasFilter -> null

                            else -> {
                                // Keeps the part before the last slash, so "video/mp4" becomes
                                // "video".
                                val mt = MimeTypes.INSTANCE.beforeLastSlash(mimeType)
                                when {
                                    lister.isImageSupported(mimeType) -> FatDirItem(this, fatFile)
                                    lister.isVideoSupported(mt, ext) -> FatFileItem(this, fatFile)
                                    lister.isAudioSupported(mt, ext) -> FatFileLink(this, fatFile)
                                    else -> null
                                }
                            }
                        }
                        // Anything not classed as media becomes a plain file entry, still carrying
                        // its size, MIME type and time.
                        val fe = fileLikeEntry ?: FatFileEntry(this, fatFile)
                        fe.setSize(size)
                        fe.setMimeType(mimeType)
                        fe.setTime(e.entry.modificationTime)
                        fe
                    }
                }
                de.busy = isHidden
                lister.addNamedEntry(de, name)
            }
        } catch (e: IOException) {
            // An IO error partway through is passed to the lister, and entries already added stay
            // in place.
            lister.handleListingError(e)
        }
    }

    /**
     * For the root, only the volume label changes and de.name is left as it is. Any other item is
     * renamed on disk first, then in memory. Returns false only when the entry does not resolve.
     */
    override fun renameEntry(de: ListEntry, newName: String): Boolean {
        val fatEntry = toFatEntry(de) ?: return false
        when (fatEntry) {
            is FatRoot -> fatEntry.volumeLabel = newName
            else -> {
                fatEntry.rename(newName)
                de.name = newName
            }
        }
        return true
    }

    /**
     * Expandability is reset to false and then set true as soon as any child other than "." or
     * ".." is seen; an IO error leaves whatever was set so far.
     */
    override fun onEntryChanged(de: DirEntry, path: String?) {
        val fde = toFatEntry(de) as? FatDirectory ?: return
        de.isExpandable = false
        try {
            fde.entries.forEach {
                val name = it.name
                if (name == "." || name == "..") return@forEach
                de.isExpandable = true
                if (!name.startsWith(".") && app.settings.showHidden) {
                    de.isContentsKnown = true
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // Reads the file cluster by cluster through a cluster-sized buffer
    private class FatInputStream(fat32: DosTimes, private val entry: FatFile, startPos: Long) : InputStream() {
        private val buf = ByteArray(fat32.clusterSize)
        private var readPos = 0
        private var bufferEnd = 0
        private val fileSize = entry.size
        private var filePos = startPos

        /**
         * May run only when the buffer is used up, as the check enforces. Reads are aligned to
         * clusters: with a 4096-byte cluster and filePos 5000, startOffset is 904, so at most 3192
         * bytes are read and the next fill starts at 8192. At end of file it reads 0 bytes, which
         * read turns into -1.
         */
        private fun fillBuffer() {
            check(readPos == bufferEnd)
            var needBytes = minOf(fileSize - filePos, buf.size.toLong()).toInt()
            val startOffset = (filePos % buf.size).toInt()
            if (startOffset > 0) {
                // read only up to the next cluster boundary
                needBytes = maxOf(0, minOf(needBytes, buf.size - startOffset))
            }
            entry.readAt(filePos, buf, needBytes)
            filePos += needBytes
            readPos = 0
            bufferEnd = needBytes
        }

        private fun remaining() = bufferEnd - readPos

        /**
         * Counts the bytes still unread in the file plus those already buffered, capped at
         * Int.MAX_VALUE.
         */
        override fun available() = minOf(fileSize - filePos + remaining(), Int.MAX_VALUE.toLong()).toInt()

        /**
         * Delegates to the array read, returning -1 at end of file and otherwise the byte masked
         * to 0..255.
         */
        override fun read(): Int {
            val byte = ByteArray(1)
            return if (read(byte) != 1) -1 else (byte[0].toInt() and 0xff)
        }

        /**
         * Returns at most what is currently buffered, so callers may receive fewer than byteCount
         * bytes and must loop.
         */
        override fun read(buffer: ByteArray, offset: Int, byteCount: Int): Int {
            if (remaining() == 0) {
                fillBuffer()
                if (remaining() == 0) return -1
            }
            var bytesLeft = byteCount
            bytesLeft = minOf(bytesLeft, remaining())
            System.arraycopy(buf, readPos, buffer, offset, bytesLeft)
            readPos += bytesLeft
            return bytesLeft
        }
    }

    /**
     * Only entries that resolve to a FAT file can be opened; anything else throws IOException.
     */
    override fun openStreamFromPosition(e: ListEntry, startPos: Long): InputStream {
        val fatEntry = toFatEntry(e) as? FatFile ?: throw IOException()
        return FatInputStream(fat32, fatEntry, startPos)
    }

    /**
     * Widens the Int offset and uses the same stream as openStreamFromPosition.
     */
    override fun openInputStreamAt(e: ListEntry, startPos: Int)
            = openStreamFromPosition(e, startPos.toLong())
}
