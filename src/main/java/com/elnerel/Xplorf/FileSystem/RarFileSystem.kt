/*
 * Presents a RAR archive, read from another file entry, as a read-only browsable file system. The
 * archive is opened lazily under the instance lock by withArchive, which also indexes the headers
 * into three maps keyed by parent path: folders implied by file paths, stored folders that hold no
 * files, and files. listDirectory builds one folder's entries from those maps, and
 * openInputStreamAt opens an entry through the same archive. A wrong password surfaces as
 * InvalidNameException, so onInvalidName can ask for a password, store it and re-expand the
 * folder. Adding the root to a pane calls reset, which clears the index, archive and password so
 * the next access rebuilds them.
 */
package com.elnerel.Xplorf.FileSystem

import android.net.Uri
import com.ralrevel.MimeTypes
import com.selrevan.unrar.DataSource
import com.selrevan.unrar.FileHeader
import com.selrevan.unrar.RarArchive
import com.selrevan.util.afterLastSlash
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.ArchiveListEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import java.io.IOException
import java.io.InputStream

class RarFileSystem(leSrc: FileEntry)
	: ReadOnlyFileSystem(leSrc.app, R.drawable.le_rar) {

	constructor(fullPath: String) : this(LocalFileSystem2.instance.newFileEntry(fullPath))

	private val source = leSrc
	/**
	 * Lets the archive reader open the source at any byte offset rather than only from the start.
	 */
	private val streamSource: DataSource = object : DataSource {
		override fun openStream(position: Long) = source.openStreamAt(position)
	}
	override val formatName = "RAR"

	init {
		setFileSize(leSrc.size)
	}

	override val extension = "rar"
	private val rootPath: String by lazy { leSrc.path2 }
	private var password: String? = null
	/**
	 * Changed only together with password through setPassword, so getUid can put it into entry
	 * URIs.
	 */
	private var encodedPassword: String? = null
	override fun hasPassword() = password != null
	private var archive: RarArchive? = null

	/**
	 * In all three maps a null key stands for the archive root, which is the key listDirectory
	 * looks up for a RootEntry.
	 */
	private var filesByParent: Map<String?, List<FileHeader>> = emptyMap()
	private var dirsByParent: Map<String?, List<String>> = emptyMap()
	private var extraDirsByParent: Map<String?, List<String>> = emptyMap()

	private fun reset() {
		synchronized(this) {
			filesByParent = emptyMap()
			dirsByParent = emptyMap()
			extraDirsByParent = emptyMap()
			archive = null
			setPassword(null)
		}
	}

	private fun setPassword(pass: String?) {
		password = pass
		encodedPassword = pass?.let { BaseFileSystem.encodePassword(pass) }
	}

	/**
	 * The index is built only while no archive is cached. The lock is held while block runs too,
	 * so listing and opening entries never overlap.
	 */
	private fun <T> withArchive(block: (RarArchive) -> T): T {
		synchronized(this) {
			var ra = archive
			if (ra == null) {
				// If the check below throws for a wrong password, archive stays null and the next
				// call retries with whatever password is set by then.
				ra = RarArchive(password, streamSource)

				// Force exception due to bad password
				ra.fileHeaders.firstOrNull { it.isEncrypted }?.also { ra.openEntry(it).close() }

				val files = ra.fileHeaders.asSequence().filter { !it.isDirectory }

				dirsByParent = LinkedHashMap<String?, MutableList<String>>().also { map ->
					// registers the path under its parent, then the parent itself up to the root
					fun addWithParents(path: String) {
						val parent = getParentPath(path)
						map.getOrPut(parent) { ArrayList() }.let {
							if (!it.contains(path)) {
								it.add(path)
								if (parent != null) addWithParents(parent)
							}
						}
					}
					// For a file "a/b/c.txt", "a/b" is added under "a" and then "a" under null. An
					// ancestor already present stops the climb, so shared parents are walked once.
					for (fh in files) {
						val parent = getParentPath(fh.name)
						if (parent != null)
							addWithParents(parent)
					}
				}

				filesByParent = files.groupByTo(LinkedHashMap()) { getParentPath(it.name) }

				// directories stored in the archive that hold no files
				val subDirs: List<String> = ra.fileHeaders
					.mapNotNull { if (it.isDirectory && it.name !in dirsByParent && it.name !in filesByParent) it.name else null }

				extraDirsByParent = subDirs.groupByTo(LinkedHashMap()) { getParentPath(it) }

				// Assigned only after the whole index is built, so a failure part way leaves
				// nothing cached.
				archive = ra
			}
			return block(ra)
		}
	}

	override fun isSourceFile(path: String): Boolean =
		source.fileSystem is LocalFileSystem && source.path2 == path

	/**
	 * A non-root entry's path is its parent's full path plus "/" and its name, worked out
	 * recursively up to the root.
	 */
	override fun getFullPath(le: ListEntry): String =
		if (le is RootEntry) super.getFullPath(le)
		else le.parentDir!!.fileSystem.getFullPath(le.parentDir!!) + "/" + le.name

	override fun getRelativePath(le: ListEntry, parent: DirEntry): String =
		if (parent is RootEntry) le.pathPrefix else super.getRelativePath(le, parent)

	/**
	 * Collapsing and expanding the folder lists it again, and that listing opens the archive with
	 * the new password.
	 */
	override fun onInvalidName(e: BaseFileSystem.InvalidNameException, pane: Pane, de: DirEntry) {
		createPasswordDialog(pane.browser, null, null, false) { pass ->
			setPassword(pass)
			de.collapse(pane)
			de.expand(pane, false)
		}
	}

	override fun getUid(le: ListEntry): Uri = buildUri(le, encodedPassword, rootPath)

	override fun createRootEntry(offset: Long): ArchiveListEntry = RootEntry(this, offset)

	open class RootEntry(fs: RarFileSystem, offset: Long) : ArchiveListEntry(fs, offset) {
		private var error: CharSequence? = null

		override fun clearSubtitle(vh: PaneItemHolder) {
			setSubtitle(vh, error)
		}

		fun setError(s: CharSequence?) {
			error = s
		}

		// Each time the root is added to a pane, the error, archive, index and password are
		// cleared.
		override fun onPaneAdded(pane: Pane) {
			error = null
			(fileSystem as RarFileSystem).reset()
		}

		init {
			iconRes = R.drawable.le_rar
		}
	}

	private interface RarFileHolder {
		val rarFile: FileHeader
	}

	/**
	 * Only entries made by listDirectory carry a header; any other entry is rejected with
	 * IOException.
	 */
	override fun openInputStreamAt(le: ListEntry, position: Int): InputStream = withArchive { arc ->
		if (le !is RarFileHolder)
			throw IOException("$le is not RAR file")
		arc.openEntry(le.rarFile)
	}

	private class RarFileEntry(fs: BaseFileSystem, override val rarFile: FileHeader) : FileEntry(fs), RarFileHolder
	private class RarImageEntry(fs: BaseFileSystem, override val rarFile: FileHeader) : ImageEntry(fs), RarFileHolder
	private class RarDirEntry(fs: BaseFileSystem, offset: Long = 0) : DirEntry(fs, offset) {
		/** Folders only implied by the paths of files in the archive can't be marked. */
		var selectable = true

		override val isSelectable: Boolean get() = selectable
	}

	override fun listDirectory(lister: DirListing) {
		try {
			withArchive {
				val parent = lister.parentDir
				val parentPath: String? =
					if (parent is RootEntry) {
						parent.setError(null)
						app.logEvent("Rar", null)
						lister.resetPath()
						null
					} else parent.path2

				// Implied folders are added first, then stored empty ones, then files, each in the
				// order their headers first appeared.
				dirsByParent[parentPath]?.forEach { path ->
					val de = RarDirEntry(this@RarFileSystem)
					lister.addNamedEntry(de, afterLastSlash(path))
				}
				extraDirsByParent[parentPath]?.forEach { path ->
					val de = RarDirEntry(this@RarFileSystem)
					de.selectable = false
					lister.addNamedEntry(de, afterLastSlash(path))
				}
				val files = filesByParent[parentPath] ?: emptyList()
				for (fh in files) {
					val fileName = afterLastSlash(fh.name)
					val mimeType = MimeTypes.INSTANCE.mimeForFileName(fileName)
					val fileEntry =
						if (mimeType != null && lister.hasFilter && app.settings.showMediaFiles && mimeType.startsWith("image/"))
							RarImageEntry(this@RarFileSystem, fh)
						else
							RarFileEntry(this@RarFileSystem, fh)
					fileEntry.setMimeType(mimeType)
					fileEntry.setSize(fh.unpackedSize)
					fileEntry.setTime(fh.modifiedTime)

					lister.addNamedEntry(fileEntry, fileName)
				}
			}
		} catch (e: Exception) {
			lister.handleListingError(e)
			(lister.parentDir as? RootEntry)?.setError(e.messageOrClassName)
			// Any exception that is neither this type nor a password failure ends here, after
			// being reported to the lister.
			if (e is BaseFileSystem.FileSystemException) throw e
			// A wrong password is rethrown as InvalidNameException so that onInvalidName can ask
			// for a password and reload the directory with it.
			if (e is RarArchive.PasswordException)
				throw BaseFileSystem.InvalidNameException(e.messageOrClassName)
		}
	}

}
