package com.elnerel.Xplorf.FileSystem

import android.net.Uri
import android.text.InputType
import android.widget.EditText
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.FileSystem.ZipFileSystem.ReadOnlyZipFileSystem
import com.elnerel.Xplorf.entry.ArchiveListEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import java.lang.ref.WeakReference

/**
 * Base of the file systems that show the content of one archive file (zip, rar, 7z, tar, gzip, a
 * database) as folders. The archive's root entry, made by createRootEntry, stands in the listing
 * of the folder holding the file; its children come from the archive.
 */
abstract class ArchiveFileSystem(app: App, val icon: Int) : BaseFileSystem(app) {

	/** Short name of the format, used as the scheme of uids. */
	open val typeId: String get() = scheme

	/** Name of the format shown to the user. */
	open val formatName: String get() = displayName

	open val extension: String get() = typeId

	/** Counts the rewrites of the archive; a root entry keeps the count its content belongs to. */
	var rootChange: Long = 0
		protected set

	/** Size of the archive file, -1 while unknown. */
	protected var archiveSize: Long = -1
		private set

	fun setFileSize(size: Long) {
		archiveSize = size
	}

	open fun hasPassword(): Boolean = false

	/** True when path is the archive file itself. */
	open fun isSourceFile(path: String): Boolean = false

	/** Makes the entry that stands for the whole archive; time is the archive's modification time. */
	abstract fun createRootEntry(time: Long): ArchiveListEntry

	override fun canList(de: DirEntry): Boolean = true

	override fun getUid(le: ListEntry): Uri = buildUri(le)

	/**
	 * Uid of an entry inside the archive: the format's scheme, the password (already encoded) as
	 * authority, the archive's path or uid as path, and the entry's path inside it as fragment.
	 */
	fun buildUri(le: ListEntry, password: String? = null, path: String? = null): Uri =
		Uri.Builder().scheme(typeId).apply {
			if (password != null) encodedAuthority(password)
			if (path != null) path(path)
		}.fragment(le.path).build()

	/**
	 * Asks for the archive's password; cb gets the text entered when OK is pressed. With showPass
	 * set, the text is shown as typed.
	 */
	fun createPasswordDialog(browser: Browser, title: CharSequence?, msg: CharSequence?, showPass: Boolean, cb: (String) -> Unit): BaseDialog =
		showPasswordDialog(browser, icon, title ?: formatName, msg, showPass, cb)

	/**
	 * Opens the archives that have a file system of their own (zip, with apk, xapk and jar, and
	 * rar). Zip file systems are kept by path while in use, so reopening a folder does not read the
	 * central directory again; writing or deleting the file drops the kept one.
	 */
	object ArchiveOpener {
		private val cache = HashMap<String, WeakReference<ZipFileSystem>>()

		@JvmStatic
		fun create(parentDir: DirEntry, path: String, mime: String?): ArchiveFileSystem? {
			val fs = parentDir.resolveFileSystem()
			return when (mime) {
				"application/zip", "application/vnd.android.package-archive", "application/x-xapk", "application/java-archive" ->
					synchronized(cache) {
						cache[path]?.get()?.takeIf { it.parentFileSystem === fs }
							?: (if (fs.isWritable()) ZipFileSystem(fs, path) else ReadOnlyZipFileSystem(fs, path)).also {
								cache[path] = WeakReference(it)
							}
					}
				"application/x-rar-compressed", "application/rar", "application/vnd.rar" ->
					RarFileSystem(FileEntry(fs).also { it.setPath(path) })
				else -> null
			}
		}

		@JvmStatic
		fun deleteCache(path: String) {
			synchronized(cache) {
				cache.remove(path)
			}
		}

		@JvmStatic
		fun onFileDeleted(path: String) = deleteCache(path)
	}

	companion object {
		@JvmStatic
		fun create(parentDir: DirEntry, path: String, mime: String?): ArchiveFileSystem? =
			ArchiveOpener.create(parentDir, path, mime)
	}
}
