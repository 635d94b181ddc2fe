package com.elnerel.Xplorf.FileSystem

import android.net.Uri
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.ZipArchive
import com.elnerel.Xplorf.entry.ArchiveListEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.Pane
import com.selrevan.util.afterLastSlash
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.getParentPath
import com.selrevan.util.skipFully
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream

/**
 * A zip file shown as folders. The central directory is read once into a tree of entries; changes
 * (new files and folders, deletes, renames, moves) are made in that tree and written by flush,
 * which writes the whole archive anew beside the file, copying unchanged entries as stored, and
 * then puts it in the file's place. New file content waits in temporary files until then.
 */
open class ZipFileSystem(
	/** The zip file, as an entry of the file system holding it. */
	private val archiveEntry: FileEntry,
	/** Whether the file can be read from any position; otherwise reads start at its beginning. */
	private val supportsRanges: Boolean,
) : ArchiveFileSystem(archiveEntry.app, R.drawable.le_zip) {

	constructor(fs: BaseFileSystem, path: String) : this(FileEntry(fs).also { it.setPath(path) }, true)

	override val typeName: String get() = "Zip"

	override val displayName: String get() = "zip"

	val parentFileSystem: BaseFileSystem get() = archiveEntry.fileSystem

	private val rootEntries = EntryList()
	private var zip: ZipArchive? = null
	private var loaded = false
	private var dirty = false
	private var recompressAll = false
	private var comment: String? = null
	private var progress: CancelableProgress? = null
	private val tempFiles = ArrayList<File>()

	private var pass: String? = null

	val password: String? get() = pass

	/** Password that new entries are encrypted with; null stores them unencrypted. */
	open val passKey: String? get() = password

	open fun setPassword(pw: String) {
		pass = pw
	}

	override fun hasPassword(): Boolean = pass != null

	/** The zip file's bytes, for ZipArchive. */
	val archiveFile: ZipArchive.DataSource = object : ZipArchive.DataSource {
		override fun openAt(pos: Long): InputStream =
			if (supportsRanges) archiveEntry.openStreamAt(pos) ?: throw FileNotFoundException(archiveEntry.path)
			else getInputStream().also { it.skipFully(pos) }

		override fun size(): Long = archiveLength()
	}

	private fun archiveLength(): Long {
		if (archiveSize < 0 && archiveEntry.size < 0)
			parentFileSystem.updateMetadata(archiveEntry)
		return if (archiveSize >= 0) archiveSize else archiveEntry.size
	}

	/** Stream of the whole zip file from its start. */
	@Throws(IOException::class)
	open fun getInputStream(): InputStream = archiveEntry.openStream()

	/** Opens the zip file; an encrypted archive fails here with InvalidNameException until the right password is set. */
	@Throws(IOException::class)
	open fun openArchive(): ZipArchive = ZipArchive(archiveFile, password, null).also { it.checkEncryption() }

	fun setComment(c: String?) {
		comment = c
		dirty = true
	}

	fun setProgressListener(p: CancelableProgress?) {
		progress = p
	}

	override fun createRootEntry(time: Long): ZipRootEntry = ZipRootEntry(this, time)

	override fun isSourceFile(path: String): Boolean = archiveEntry.path == path

	override fun getUid(le: ListEntry): Uri = buildUri(le, null, archiveEntry.path)

	override fun getDisplayPath(le: ListEntry): String {
		if (le is ZipRootEntry)
			return le.displayTitle?.let { "$it/${le.displayName}" } ?: super.getDisplayPath(le)
		val p = le.parent ?: return super.getDisplayPath(le)
		return p.fileSystem.getDisplayPath(p) + "/" + le.name
	}

	// ------------------------- tree -------------------------

	/** Reads the archive into the tree; a missing or empty file is written at once as an empty archive. */
	@Throws(IOException::class)
	fun loadArchive() {
		synchronized(this) {
			if (archiveLength() <= 0L) {
				rootEntries.clear()
				loaded = true
				writeArchive()
				loaded = true
				return
			}
			val a = zip ?: openArchive()
			zip = a
			rootEntries.clear()
			val dirs = HashMap<String, ZipDirEntry>()
			fun dirFor(path: String?): ZipDirEntry? {
				if (path == null) return null
				dirs[path]?.let { return it }
				val d = ZipDirEntry(this, 0)
				d.name = afterLastSlash(path)
				dirs[path] = d
				(dirFor(getParentPath(path))?.entries ?: rootEntries).add(d)
				return d
			}
			for (ze in a.getEntries()) {
				val n = ze.name.trimEnd('/')
				if (n.isEmpty()) continue
				if (ze.isDirectory()) {
					dirFor(n)!!.setLength(ze.time)
					continue
				}
				val fe = ZipFileEntry(this, ze)
				fe.name = afterLastSlash(n)
				fe.setSize(ze.size)
				fe.setTime(ze.time)
				fe.resolveMimeType()
				(dirFor(getParentPath(n))?.entries ?: rootEntries).add(fe)
			}
			EmptyDirMarker(rootEntries)
			loaded = true
		}
	}

	/** Writes the loaded tree as the zip file and opens the file written; null when nothing was written. */
	@Throws(IOException::class)
	fun openArchiveFile(): ZipArchive? {
		synchronized(this) {
			writeArchive()
			return if (archiveLength() > 0) openArchive().also { zip = it } else null
		}
	}

	@Throws(IOException::class)
	private fun ensureLoaded() {
		if (!loaded) loadArchive()
	}

	/** The tree's list for a folder shown in a pane, found by the folder's path inside the archive. */
	@Throws(IOException::class)
	private fun entriesOf(de: DirEntry): EntryList {
		ensureLoaded()
		if (de !is ZipDirEntry) return rootEntries
		val list = entriesOf(de.parent ?: return rootEntries)
		val d = list.firstOrNull { it is ZipDirEntry && it.name == de.name } as? ZipDirEntry
			?: throw FileNotFoundException(de.name)
		return d.entries
	}

	@Throws(IOException::class)
	private fun findItem(le: ListEntry): ListEntry? {
		val p = le.parent ?: return null
		return entriesOf(p).firstOrNull { it.name == le.name }
	}

	private fun <T : ListEntry> placed(le: T, parent: DirEntry): T {
		@Suppress("UNCHECKED_CAST")
		val c = le.copy() as T
		c.setPath(parent.childPath(le.name))
		c.parent = parent
		return c
	}

	override fun listDirectory(lister: DirListing) {
		val list = synchronized(this) { ArrayList(entriesOf(lister.parentDir)) }
		lister.ensureCapacity(list.size)
		for (le in list)
			lister.addNamedEntry(le.copy(), le.name)
		// At the top of an APK bundle, the .apk parts can be installed together.
		if (lister.parentDir !is ZipDirEntry) {
			val parts = lister.entries.filter { it is FileEntry && fileExtensionLowerCase(it.name) == "apk" }
			if (parts.size > 1)
				lister.addEntry(SplitApkAction(parts, this, icon, archiveEntry.name, this, lister, lister.entries, lister.parentDir))
		}
	}

	override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream {
		val item = synchronized(this) { findItem(le) } as? ZipFileEntry ?: le as? ZipFileEntry
			?: throw FileNotFoundException(le.name)
		// offset is the caller's read mode (2 thumbnail, 4 whole copy), as the other file systems take it: reads start at 0.
		item.tempFile?.let { return it.inputStream() }
		return item.zipEntry!!.openStreamAt(0L)
	}

	override fun onInvalidName(e: InvalidNameException, pane: Pane, de: DirEntry) {
		createPasswordDialog(pane.browser, null, e.message, false) { pass ->
			setPassword(pass)
			de.collapse(pane)
			de.expand(pane, false)
		}
	}

	// ------------------------- changes -------------------------

	override fun isWritable(): Boolean = true
	override fun canDelete(de: DirEntry): Boolean = isWritable()
	override fun canCreateDir(de: DirEntry): Boolean = isWritable()
	override fun canRename(de: DirEntry): Boolean = isWritable()
	override fun canPaste(de: DirEntry): Boolean = isWritable()
	override fun canMove(le: ListEntry): Boolean = isWritable() && le.fileSystem === this

	override fun exists2(parentDir: DirEntry, name: String): Boolean =
		synchronized(this) { entriesOf(parentDir).any { it.name == name } }

	override fun createDirectory(parentDir: DirEntry, name: String): DirEntry = synchronized(this) {
		val list = entriesOf(parentDir)
		if (list.any { it.name == name }) throw IOException("$name already exists")
		val d = ZipDirEntry(this, System.currentTimeMillis())
		d.name = name
		list.add(d)
		dirty = true
		placed(d, parentDir)
	}

	override fun createNewOutputStream(le: ListEntry, newName: String?, length: Long, lastModified: Long?): OutputStream {
		val parent = (if (newName != null) le as? DirEntry else le.parent) ?: throw IOException("Can't write to ${le.path}")
		val tmp = File.createTempFile("zip", ".tmp", app.cacheDir)
		return NewFileStream(parent, newName ?: le.name, tmp, lastModified)
	}

	/** Content of a new file; on close it enters the tree, replacing a file of the same name. */
	private inner class NewFileStream(private val parent: DirEntry, private val name: String, private val file: File, private val time: Long?)
		: FileOutputStream(file), NewEntryStream {
		private var entry: ZipFileEntry? = null

		override fun close() {
			super.close()
			if (entry != null) return
			synchronized(this@ZipFileSystem) {
				val list = entriesOf(parent)
				list.removeAll { it.name == name && it !is DirEntry }
				val e = ZipFileEntry(this@ZipFileSystem, null)
				e.tempFile = file
				e.name = name
				e.setSize(file.length())
				e.setTime(time ?: System.currentTimeMillis())
				e.resolveMimeType()
				list.add(e)
				tempFiles += file
				dirty = true
				entry = e
			}
		}

		override fun toEntry(): FileEntry {
			close()
			return placed(entry!!, parent)
		}
	}

	override fun delete2(le: ListEntry, apply: Boolean): Boolean = synchronized(this) {
		val p = le.parent ?: return false
		val item = findItem(le) ?: return false
		entriesOf(p).remove(item).also { if (it) dirty = true }
	}

	override fun renameEntry(le: ListEntry, newName: String): Boolean = synchronized(this) {
		val p = le.parent ?: return false
		val item = findItem(le) ?: return false
		if (entriesOf(p).any { it.name == newName }) return false
		item.name = newName
		le.name = newName
		dirty = true
		true
	}

	override fun moveTo(le: ListEntry, newParent: DirEntry, rename: String?): Boolean = synchronized(this) {
		if (newParent.resolveFileSystem() !== this) return false
		val p = le.parent ?: return false
		val item = findItem(le) ?: return false
		val name = rename ?: le.name
		val dst = entriesOf(newParent)
		if (dst.any { it.name == name }) return false
		entriesOf(p).remove(item)
		item.name = name
		dst.add(item)
		dirty = true
		true
	}

	/** Loads the archive and marks every file to be decoded and encoded again by the next write. */
	@Throws(IOException::class)
	fun recompress() {
		synchronized(this) {
			ensureLoaded()
			recompressAll = true
			dirty = true
		}
	}

	/** Writes pending changes, then forgets the loaded archive so that the next use reads the file again. */
	@Throws(IOException::class)
	fun reset() {
		synchronized(this) {
			try {
				if (dirty) writeArchive()
			} finally {
				dropLoaded()
			}
		}
	}

	override fun flush() {
		synchronized(this) {
			if (dirty) writeArchive()
		}
	}

	override fun discardChanges() {
		synchronized(this) {
			dropLoaded()
		}
	}

	private fun dropLoaded() {
		zip?.close()
		zip = null
		loaded = false
		dirty = false
		recompressAll = false
		rootEntries.clear()
		for (f in tempFiles) f.delete()
		tempFiles.clear()
	}

	// ------------------------- writing -------------------------

	private val archiveDir: DirEntry get() = archiveEntry.parent
		?: DirEntry(parentFileSystem, 0).also { it.setPath(archiveEntry.pathPrefix.trimEnd('/')) }

	/** Opens the file that the new archive is written to, beside the zip file. */
	@Throws(IOException::class)
	open fun createOutputStream(fileName: String): OutputStream =
		parentFileSystem.createNewOutputStream(archiveDir, fileName, -1, null)

	/** Puts the archive just written in place of the zip file. */
	@Throws(IOException::class)
	open fun onTempFileWritten(tmpFile: FileEntry) {
		val fs = parentFileSystem
		zip?.close()
		zip = null
		if (archiveLength() > 0) fs.delete2(archiveEntry, false)
		if (!fs.renameEntry(tmpFile, archiveEntry.name))
			throw IOException("Can't write ${archiveEntry.name}")
		archiveEntry.setSize(tmpFile.size)
		setFileSize(tmpFile.size)
		ArchiveOpener.deleteCache(archiveEntry.path)
		rootChange++
	}

	@Throws(IOException::class)
	private fun writeArchive() {
		ensureLoaded()
		val tmpName = archiveEntry.name + ".tmp"
		val os = createOutputStream(tmpName)
		val buf = ByteArray(65536)
		var done = 0L
		fun copy(src: InputStream, dst: OutputStream) = src.use {
			while (true) {
				if (progress?.isCancelled() == true) throw InterruptedIOException()
				val n = it.read(buf)
				if (n == -1) break
				dst.write(buf, 0, n)
				done += n
				progress?.onProgress(done)
			}
		}
		fun write(zos: ZipArchive.ZipOutputStream, list: EntryList, prefix: String) {
			for (le in list) {
				val path = prefix + le.name
				if (le is ZipDirEntry) {
					zos.putNextEntry(ZipArchive.ZipEntry("$path/").apply {
						size = 0
						compressedSize = 0
						crc = 0
						time = le.length
					})
					zos.closeEntry()
					write(zos, le.entries, "$path/")
				} else if (le is ZipFileEntry) {
					val ze = le.zipEntry
					val tmp = le.tempFile
					if (tmp == null && ze != null && !recompressAll) {
						// Unchanged content is copied as stored, still compressed and encrypted.
						zos.putNextEntry(ZipArchive.ZipEntry(ze, path), true)
						copy(ze.openRawStream(), zos)
					} else {
						val key = passKey
						val ne = ZipArchive.ZipEntry(path).apply {
							method = 8
							time = le.time
							if (key != null) enableAesEncryption()
						}
						zos.putNextEntry(ne, false, key)
						copy(tmp?.inputStream() ?: ze!!.openStream(), zos)
					}
					zos.closeEntry()
				}
			}
		}
		ZipArchive.ZipOutputStream(os).use { zos ->
			zos.comment = comment
			write(zos, rootEntries, "")
		}
		val tmpEntry = (os as? NewEntryStream)?.toEntry()
			?: FileEntry(parentFileSystem).also { it.setPath(archiveDir.childPath(tmpName)) }
		onTempFileWritten(tmpEntry)
		dropLoaded()
	}

	// ------------------------- entries -------------------------

	/** The entry standing for the whole zip file. */
	open class ZipRootEntry : ArchiveListEntry {
		constructor(fs: ZipFileSystem, time: Long) : super(fs, time) {
			iconRes = fs.icon
		}

		constructor(copyFrom: ZipRootEntry) : super(copyFrom)

		/** Name shown before the title in the display path, instead of the file's path. */
		open val displayTitle: String? get() = null
	}

	/** A folder inside the archive; entries holds the tree's children. */
	class ZipDirEntry(fs: ZipFileSystem, time: Long) : DirEntry(fs, time) {
		val entries = EntryList()
	}

	/** A file inside the archive: stored in it (zipEntry), or written since it was read (tempFile). */
	class ZipFileEntry(fs: ZipFileSystem, var zipEntry: ZipArchive.ZipEntry?) : FileEntry(fs) {
		var tempFile: File? = null
	}

	/** A zip that is only read: nothing in it can be changed. */
	class ReadOnlyZipFileSystem(fs: BaseFileSystem, path: String) : ZipFileSystem(fs, path) {
		override fun isWritable(): Boolean = false
	}
}
