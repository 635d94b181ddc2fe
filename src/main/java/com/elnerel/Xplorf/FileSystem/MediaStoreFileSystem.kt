package com.elnerel.Xplorf.FileSystem

import android.content.Context
import android.content.ContentUris
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import androidx.core.content.contentValuesOf
import com.ralrevel.MimeTypes
import com.ralrevel.ProgressOutputStream
import com.selrevan.util.CancelStatus
import com.selrevan.util.beforeLastDot
import com.selrevan.util.afterLastSlash
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.selrevan.util.q
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.EntryFilter
import com.elnerel.Xplorf.HiddenFiles
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.entry.ArchiveListEntry
import com.elnerel.Xplorf.entry.AudioEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.DocumentEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.EntryMenu
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MimeTyped
import com.elnerel.Xplorf.entry.VideoEntry
import com.elnerel.Xplorf.entry.VolumeEntry
import com.elnerel.Xplorf.ops.delete.DeleteOperation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

abstract class MediaStoreFileSystem(app: App) : LocalFileSystem(app) {
	override val isInitializedOverride = true
	protected open val contentUri: Uri = MediaStore.Files.getContentUri("external")!!

	final override fun getUriForEntry(le: ListEntry): Uri =
		if (le is MimeTyped && canInstallApk(le.mimeType))
			getContentUri(le)
		else
			super.getUriForEntry(le)

	final override fun getShareUri(le: ListEntry): Uri = getUriForEntry(le)

	override fun exists2(parentDir: DirEntry, name: String) = fileExists(parentDir.childPath(name))
	override fun createDirectory(parentDir: DirEntry, name: String): DirEntry {
		val path = parentDir.childPath(name)
		if (!isDirectory2(path))
			throw IOException("Can't create dir $path")

		return DirEntry(this)
	}

	protected inner class MediaWriteStream(
		private val path: String,
		os: OutputStream,
		private val modified: Long?,
		private val entry: DirEntry?,
		private val updateMedia: Boolean = true,
	) : ProgressOutputStream(os), BaseFileSystem.NewEntryStream {

		override fun close() {
			super.close()
			updateMediaStore(path, modified ?: -1, updateMedia)
			if (fileExtensionLowerCase(afterLastSlash(path)) == "zip")
				ArchiveFileSystem.ArchiveOpener.deleteCache(path)
		}

		override fun toEntry(): FileEntry {
			close()
			return FileEntry(this@MediaStoreFileSystem).also {
				initFileEntry(it, path, File(path).lastModified(), entry)
			}
		}
	}

	override fun getFileSize(fullPath: String): Long =
		File(fullPath).lastModified().takeIf { it != 0L } ?: -1

	final override fun getFileSize(le: ListEntry): Long = getFileSize(le.path2)
	override fun delete2(le: ListEntry, apply: Boolean): Boolean {
		val path = le.path2
		val result = setWritable(path, apply)
		if (result && le.isSelectable)
			app.mediaHelper.queuePath(path)

		return result
	}

	override fun isSupported(le: ListEntry) = true
	override fun isEditable(le: ListEntry) = !isInRecycleBin(le)
	override fun writeTempFile(le: ListEntry, tempFile: File, bs: ByteArray?) {
		super.writeTempFile(le, tempFile, bs)
		updateMediaStore(le.path2, 0, true)
	}

	override fun createNewFolder(parent: DirEntry, name: String, pane: Pane, cb: CreateDirCallback) {
		try {
			cb.onResult(parent, createDirectory(parent, name), null)
		} catch (e: Exception) {
			cb.onResult(parent, null, e.messageOrClassName)
		}
	}

	override fun deleteFile(parent: DirEntry, name: String, apply: Boolean): Boolean {
		val path = parent.childPath(name)
		return setWritable(path, apply)
	}

	override fun listDirectory(lister: BaseFileSystem.DirListing) {
		listFiles(lister, lister.parentDir.path2, lister.cancelStatus, lister.filter, lister.isRecursive)
	}

	protected fun createEntry(lister: BaseFileSystem.DirListing, fullPath: String, name: String, size: Long, time: Long): ListEntry? {
		val ext = app.normalizeExtension(fileExtensionLowerCase(name))
		val mime = MimeTypes.INSTANCE.mimeForExtension(ext)
		val isApk = lister.fullListing && app.settings.showApkAsZip && ext == "apk"
		return if (lister.fullListing && (isArchive(mime) || isApk)) {
			val afs = when (mime) {
				"application/x-gtar-compressed", "application/gzip" -> GzipFileSystem(this, fullPath, size)
				"application/x-tar" -> TarFileSystem(this, fullPath, size)
				"application/x-sqlite3" -> DbFileSystem(app, fullPath)
				"application/x-7z-compressed" -> SevenZipFileSystem(this, fullPath, size)
				else -> ArchiveFileSystem.ArchiveOpener.create(lister.parentDir, fullPath, mime) ?: return null
			}
			afs.setFileSize(size)
			val de: ArchiveListEntry = afs.createRootEntry(time)
			de.setMimeType(mime)
			de.setInstallable(isApk || mime == "application/x-xapk")
			if (isApk)
				de.setIconRes(0)
			de
		} else {
			val group = MimeTypes.INSTANCE.beforeLastSlash(mime)
			val fe = when {
				lister.isAudio(mime) -> AudioEntry(this)
				lister.isImage(group, ext) -> ImageEntry(this)
				lister.isVideo(group, ext) -> VideoEntry(this)
				lister.isDocument(mime) -> DocumentEntry(this)
				else -> FileEntry(this)
			}
			fe.setSize(size)
			fe.setMimeType(mime)
			fe.setTime(time)
			fe
		}
	}

	protected open fun listFiles(lister: BaseFileSystem.DirListing, path: String, cancelSignal: CancelStatus, filter: EntryFilter?, rec: Boolean) {
		val parentDir = lister.parentDir
		val currentRootDir = if (parentDir.parent == null) parentDir else parentDir.root
		val filterSettings = filter?.settings
		val settings = app.settings

		val volume = (parentDir as? VolumeEntry)?.volume
		volume?.updateSizes(null)

		val isVolume = volume != null

		val files = File(path).list()
		if (files != null && !cancelSignal.isCancelled) {
			lister.ensureCapacity(files.size)
			for (fName in files) {
				if (fName.isEmpty())
					continue
				val fullName = lister.path + fName
				val ff = File(fullName)
				val lastModified = ff.lastModified()
				val le: ListEntry
				if (ff.isDirectory) {
					val mountPoint = app.findMountPoint(fullName)
					val canRead = ff.canRead()
					val isRoot = currentRootDir?.pathPrefix == "/" && (!canRead || !ff.canWrite())
					// root folders without access are served by the root file system when root access is on
					val fs = if (isRoot && filterSettings != null && filterSettings.rootAccess.isSu) app.mediaStore else this

					val de: DirEntry
					if (mountPoint != null)
						de = VolumeEntry(fs, mountPoint, lastModified)
					else {
						de = if (canRead)
							DirEntry(fs, lastModified)
						else
							run {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && parentDir.name2 == "Android") {
									val parent = parentDir.parent as? VolumeEntry
									if (parent != null) {
										val vol = parent.volume
										if (vol.isRemovable) {
											val sfs = StorageFrameworkFileSystem.forVolume(app, vol.mountPath, parentDir.name2)
											if (sfs != null) {
												return@run DirEntry(sfs, lastModified).apply {
													setIconRes(R.drawable.le_folder_root)
												}
											}
										}
									}
								}
								DeniedDirEntry(fs, lastModified)
							}
						if (isVolume) folderIcons[fName]?.let(de::setIconRes)
					}
					if (isRoot) de.setIconRes(R.drawable.le_folder_root)

					if (de.fileSystem == this) {
						if (canRead) {
							if (lister.fullListing) {
								onEntryChanged(de, fullName)
							}
						}
						else {
							de.isExpandable = false
							de.setIconRes(R.drawable.le_folder_root_ro)
						}
					}
					le = de
				} else {
					le = createEntry(lister, fullName, fName, ff.length(), lastModified) ?: continue
				}
				le.busy = fName[0] == '.' || (lister.fullListing && HiddenFiles.INSTANCE.isHiddenFile(fullName))
				lister.addNamedEntry(le, fName)
			}
		}

		if (volume != null && lister.fullListing && settings.useTrash > 0) {
			if (settings.showHidden || settings.useTrash == 1) {
				val trashPath = volume.trashPath
				if (trashPath != null) {
					val bin = RecycleBin(this, trashPath)
					bin.busy = settings.useTrash == 2
					onEntryChanged(bin, null)
					lister.addEntry(bin)
				}
			}
		}
	}

	private class DeniedDirEntry(fs: BaseFileSystem, lastModified: Long) : DirEntry(fs, lastModified) {
		override fun setSubtitle(vh: PaneItemHolder, sequence: CharSequence?) {
			super.setSubtitle(vh, sequence ?: app.getString(R.string.access_denied))
		}
	}

	override fun canList(de: DirEntry) = super.canList(de) && !isInRecycleBinEntry(de)
	override fun canMove2(le: ListEntry) = if (isInRecycleBin(le)) false else super.canMove2(le)
	override fun canMove(le: ListEntry): Boolean = le !is RecycleBin && le.depth > 0
	override fun canCut(le: ListEntry) = canMove(le) && !isInRecycleBin(le)
	override fun canDelete(de: DirEntry) = !isInRecycleBinEntry(de)
	override fun canCreateDir(de: DirEntry) = de.name2.isNotEmpty() && !isInRecycleBinEntry(de)
	override fun isBrowsable(de: DirEntry) = true
	override fun onEntryChanged(de: DirEntry, altFullName: String?) {
		de.isExpandable = true
		when (checkFolderType(altFullName ?: de.path2)) {
			2 -> if (!de.app.settings.showHidden) de.isContentsKnown = false
			0 -> de.isExpandable = false
		}
	}

	override fun renameEntry(le: ListEntry, newName: String): Boolean =
		if (newName.isNotEmpty()) {
			val newPath = le.pathPrefix + newName
			renameFile(le, newPath).also {
				if (it)
					le.name = newName
			}
		}
		else
			false

	override fun moveTo(le: ListEntry, newParent: DirEntry, rename: String?): Boolean {
		val newPath = newParent.childPath(rename ?: le.name2)
		return renameFile(le, newPath).also {
			if (it && le.isSelectable)
				app.mediaHelper.queuePath(newPath)
		}
	}

	override fun rename(le: ListEntry, newName: String, pane: Pane, onRenameCompleted: (ListEntry?, String?) -> Unit) {
		super.rename(le, newName, pane) { e, err ->
			if (e != null && e.isSelectable)
				app.mediaHelper.queuePath(e.pathPrefix + newName)

			onRenameCompleted(e, err)
		}
	}

	fun isInRecycleBin(le: ListEntry): Boolean {
		var e: ListEntry? = le
		if (!le.isEnabled2)
			e = le.parent ?: return false

		return isInRecycleBinEntry(e as DirEntry)
	}

	private fun isInRecycleBinEntry(de: DirEntry): Boolean {
		if (app.settings.useTrash != 0) {
			var d: DirEntry? = de
			while (d != null) {
				if (d is RecycleBin)
					return true
				d = d.parent
			}
		}
		return false
	}

	private class RecycleBin(fs: BaseFileSystem, path: String) : DirEntry(fs) {
		override fun getSortIndex() = super.getSortIndex() - 1
		override val displayName = app.getString(R.string.recycle_bin)

		init {
			setIconRes(R.drawable.le_folder_bin)
			setPath(path)
		}

		override val children get() =
			setOf(object : EntryMenu(app, R.drawable.le_folder_bin, R.string.empty_recycle_bin) {
				override fun execute(browser: Browser, pane: Pane) {
					emptyRecycleBin(browser, pane)
				}
			})

		private fun emptyRecycleBin(browser: Browser, pane: Pane) {
			class EmptyBinDialog(ctx: Context) : BaseDialog(ctx, R.drawable.le_folder_bin, R.string.empty_recycle_bin) {
				override fun dispatchKeyEvent(event: KeyEvent): Boolean {
					if (event.action == KeyEvent.ACTION_DOWN) {
						when (event.keyCode) {
							KeyEvent.KEYCODE_ESCAPE -> dismiss()
							KeyEvent.KEYCODE_N -> dismiss()
							KeyEvent.KEYCODE_Y -> getButton(DialogInterface.BUTTON_POSITIVE).performClick()
						}
					}
					return super.dispatchKeyEvent(event)
				}
			}

			EmptyBinDialog(browser).run {
				showHelp(browser, browser.getString(R.string.recycle_bin), R.drawable.le_folder_bin, "trash")
				setMessage(app.getText(R.string.TXT_Q_ARE_YOU_SURE))
				setPositiveButton(R.string.TXT_YES) {
					DeleteOperation.deleteSelection(pane, EntryList(this@RecycleBin), false)
				}
				setNegativeButton(R.string.TXT_NO) { }
				show()
			}
		}
	}

	private fun insertMediaEntry(path: String) = app.mediaHelper.scanFile(contentUri, path, MimeTypes.INSTANCE.mimeForFileName(path))

	override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream {
		return FileInputStream(le.path2)
	}
	override fun openInputStreamByPath(parent: DirEntry, virtPath: String): InputStream {
		return FileInputStream(virtPath)
	}
	protected fun onFileMoved(srcPath: String, dstPath: String) {
		val isDir = File(dstPath).isDirectory
		if (isDir)
			insertMedia(dstPath)
		else
			insertMediaEntry(dstPath)
		deleteMediaEntry(srcPath)
	}

	protected fun deleteMediaEntry(path: String) {
		try {
			val cr = app.contentResolver
			cr.q(contentUri, arrayOf(MediaStore.Files.FileColumns._ID), "${MediaStore.Files.FileColumns.DATA}=?", arrayOf(path)) ?.use {
				while (it.moveToNext()) {
					val id = it.getLong(0)
					val uri = ContentUris.withAppendedId(contentUri, id)
					cr.delete(uri, null, null)
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun updateMediaStore(path: String, lastModified: Long, insert: Boolean) {
		if (lastModified > 0) setLastModified(path, lastModified)
		if (insert) {
			val dir = getParentPath(path)
			if (dir != null)
				app.mediaHelper.queuePath(dir)
			insertMediaEntry(path)
		}
	}

	protected open fun setLastModified(path: String, lastModified: Long) {
		val f = File(path)
		if (f.setLastModified(lastModified) && f.lastModified() == lastModified)
			return

		if (!app.settings.rootAccess.isSu)
			return

		val alt = path.replace("/storage/emulated/0/", "/sdcard/")
		app.mediaStore.setFileTime(alt, lastModified, false)
	}

	protected fun insertMedia(path: String) {
		try {
			@Suppress("DEPRECATION")
			val v = contentValuesOf(
				MediaStore.Files.FileColumns.DATA to path,
				MediaStore.Files.FileColumns.TITLE to beforeLastDot(afterLastSlash(path)),
				// MTP format code of an association (folder)
				"format" to 12289,
			)
			app.contentResolver.insert(contentUri, v)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun renameFile(le: ListEntry, newPath: String): Boolean {
		var from = le.path2
		if (from.equals(newPath, ignoreCase = true)) {
			// case-only rename goes through a temporary name
			val tmp = "$newPath.\$\$\$"
			if (!renameFile(from, tmp))
				return false

			from = tmp
		}
		return renameFile(from, newPath)
	}

	fun canInstallApk(mime: String?): Boolean = app.hasInstallPermission() ||
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "application/vnd.android.package-archive" == mime)

	companion object {
		private val folderIcons = mapOf(
			Environment.DIRECTORY_DCIM to R.drawable.le_folder_dcim,
			Environment.DIRECTORY_DOWNLOADS to R.drawable.le_folder_download,
			Environment.DIRECTORY_MOVIES to R.drawable.le_folder_movies,
			Environment.DIRECTORY_MUSIC to R.drawable.le_folder_music,
			Environment.DIRECTORY_PICTURES to R.drawable.le_folder_pictures,
			"bluetooth" to R.drawable.le_folder_bluetooth,
			"Bluetooth" to R.drawable.le_folder_bluetooth
		)

		private val archiveMimeTypes = arrayOf(
			"application/zip", "application/x-rar-compressed", "application/rar",
			"application/x-tar", "application/gzip", "application/x-gtar-compressed",
			"application/x-7z-compressed", "application/x-xapk", "application/x-sqlite3"
		)

		/** 0 = unreadable or empty, 1 = has a visible item, 2 = has only hidden items */
		@Suppress("MemberVisibilityCanBePrivate")
		fun checkFolderType(fn: String): Int {
			val lst = File(fn).list() ?: return 0
			var type = 0
			for (n in lst) {
				if (n.firstOrNull() != '.')
					return 1
				if (n != "." && n != "..")
					type = 2
			}
			return type
		}

		fun isArchive(s: String?) = s in archiveMimeTypes
	}
}
