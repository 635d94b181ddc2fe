/*
 * Presents a 7-Zip archive file as a read-only browsable filesystem. The archive is opened lazily
 * on the first listing, under this object's lock, and is kept in the archive field so later
 * listings and stream opens reuse it. Listing the root reads the reader's top-level entries.
 * Listing a subdirectory reads the child list stored in its SevenZipDirEntry, so each level is
 * built from entries captured when its parent was listed. File contents are streamed from that
 * reader, so openInputStreamAt needs a listing to have opened it first.
 */
package com.elnerel.Xplorf.FileSystem

import android.net.Uri
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.ArchiveListEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.ralrevel.MimeTypes
import com.selrevan.archive.ArchiveReader
import java.io.IOException
import java.io.InputStream

class SevenZipFileSystem(fs: BaseFileSystem, fullPath: String, l: Long) : ReadOnlyFileSystem(fs.app, R.drawable.le_7zip) {
	override val displayName: String = "7zip"

	override val typeName: String = displayName
	/**
	 * Template root: createRootEntry returns copies of it with the requested length.
	 */
	private val rootEntry = SevenZipRoot(this, 0L)
	private var archive: ArchiveReader? = null

	/**
	 * Describes the archive file in its parent filesystem; its path opens the reader and its full
	 * path builds every entry's Uri.
	 */
	private val archiveRoot = FileEntry(fs).apply {
		setSize(l)
		setPath(fullPath)
	}

	override fun createRootEntry(l: Long): ArchiveListEntry = (rootEntry.copy() as ArchiveListEntry).apply { setLength(l) }

	override fun getDisplayPath(le: ListEntry): String {
		// Non-root entries build their display path recursively from their parents, so a file two
		// levels deep yields the root's path, then /dir/name.
		return if (le is SevenZipRoot) super.getDisplayPath(le)
		else le.resolveFileSystem().getDisplayPath(le.parent!!) + "/" + le.name
	}

	override fun getRelativePath(le: ListEntry, parent: DirEntry): String {
		return if (parent is SevenZipRoot) le.pathPrefix
		else super.getRelativePath(le, parent)
	}

	override fun getUid(le: ListEntry): Uri = buildUri(le, path = archiveRoot.fullPath)

	override fun listDirectory(lister: DirListing) {
		val p = lister.parentDir
		// Only one reader is created when listings run concurrently; openInputStreamAt takes the
		// same lock.
		synchronized(this) {
			if (archive == null) {
				try {
					val fs = archiveRoot.resolveFileSystem()
					// Only archives on the local filesystem are opened; for any other filesystem,
					// check throws.
					if (fs !is LocalFileSystem) check(false)
					archive = ArchiveReader(archiveRoot.path)
				} catch (e: IOException) {
					lister.handleListingError(e)
					e.printStackTrace()
					return
				}
				// A cancelled listing returns after the reader is stored, so the next listing
				// reuses it.
				if (lister.cancelStatus.isCancelled) return
			}
		}
		val l: List<ArchiveReader.Entry> = when(p) {
			is SevenZipRoot -> {
				app.logEvent("7Zip", null)
				lister.resetPath()
				// A null reader ends the listing with no entries.
				archive?.entries ?: return
			}
			else -> (p as SevenZipDirEntry).entries
		}
		for (ze in l) {
			val entry: ListEntry = when (ze) {
				is ArchiveReader.Directory -> {
					ze.children.let { children ->
						SevenZipDirEntry(this, children, ze.modifiedTime).also {
							// Directories with no children are marked as not expandable.
							it.isExpandable = it.entries.isNotEmpty()
						}
					}
				}
				else -> {
					ze as ArchiveReader.FileEntry
					// The MIME type is guessed from the entry name alone.
					val mime = MimeTypes.INSTANCE.mimeForFileName(ze.name)
					SevenZipFileEntry(this, ze).also {
						it.setMimeType(mime)
						it.setSize(ze.size)
						it.setTime(ze.modifiedTime)
					}
				}
			}
			lister.addNamedEntry(entry, ze.name)
		}
	}

	override fun openInputStreamAt(le: ListEntry, pos: Int): InputStream =
		synchronized(this) {
			// Needs archive to be set by an earlier listing; other entry types raise IOException.
			if (le is SevenZipFileHolder) archive!!.openStream(le.sevenZipFile)
			else throw IOException()
		}


	// --------------------- entries --------------------------------

	private class SevenZipRoot(fs: ArchiveFileSystem, l: Long) : ArchiveListEntry(fs, l) {
		init {
			iconRes = R.drawable.le_7zip
		}
	}

	/**
	 * Holds the child list captured at listing time, which listDirectory reads when this directory
	 * is opened.
	 */
	private class SevenZipDirEntry(fs: BaseFileSystem, val entries: ArchiveReader.EntryList, l: Long) : DirEntry(fs, l)

	private interface SevenZipFileHolder {
		val sevenZipFile: ArchiveReader.FileEntry
	}

	private class SevenZipFileEntry(fs: BaseFileSystem, override val sevenZipFile: ArchiveReader.FileEntry) : FileEntry(fs), SevenZipFileHolder
}
