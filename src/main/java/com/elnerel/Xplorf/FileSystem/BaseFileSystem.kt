package com.elnerel.Xplorf.FileSystem

import android.net.Uri
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import android.widget.EditText
import android.text.InputType
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.EntryFilter
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.Pane
import com.selrevan.util.CancelStatus
import com.selrevan.util.Cancelable
import com.selrevan.util.messageOrClassName
import com.selrevan.util.skipFully
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Base of every file system: what may be done with its entries, how a folder is listed, and the
 * streams that read and write them. Subclasses override what they support; the defaults allow
 * nothing and list nothing.
 */
abstract class BaseFileSystem(val app: App) {

	open val typeName: String get() = javaClass.simpleName

	open val displayName: String get() = typeName

	open val scheme: String get() = typeName.lowercase()

	open val isInitializedOverride: Boolean = false

	open val isRemote: Boolean get() = false

	open val isVirtual: Boolean get() = false

	open val requiresNetwork: Boolean get() = isRemote

	open fun supportsSearch(): Boolean = true

	open fun supportsStreaming(): Boolean = false

	open fun supportsRoot(): Boolean = false

	open fun isWritable(): Boolean = false

	open fun canList(de: DirEntry): Boolean = false

	open fun canDelete(de: DirEntry): Boolean = false

	open fun canCreateDir(de: DirEntry): Boolean = false

	open fun canCreateFile(de: DirEntry): Boolean = canCreateDir(de)

	/** Whether a new zip archive can be written into de; never inside another archive. */
	open fun canWriteZip(de: DirEntry): Boolean = canCreateFile(de) && this !is ArchiveFileSystem

	open fun canRename(de: DirEntry): Boolean = false

	open fun canRename(le: ListEntry): Boolean = (le as? DirEntry ?: le.parent)?.let { canRename(it) } ?: false

	/** Whether the entry is a file or folder of this file system (not an action or message row). */
	open fun isFileOrDirectory(le: ListEntry): Boolean = le is FileEntry || le is DirEntry

	open fun canPaste(de: DirEntry): Boolean = false

	open fun canMove(le: ListEntry): Boolean = false

	open fun canMove2(le: ListEntry): Boolean = canMove(le)

	open fun canCut(le: ListEntry): Boolean = canMove(le)

	open fun canCopy(le: ListEntry): Boolean = true

	open fun isBrowsable(de: DirEntry): Boolean = canList(de)

	open fun isEditable(le: ListEntry): Boolean = isWritable()

	open fun isSupported(le: ListEntry): Boolean = true

	open fun hasDirectFileAccess(le: ListEntry): Boolean = false

	open fun supportsRandomAccess(le: ListEntry): Boolean = hasDirectFileAccess(le)

	open fun isContentUriSupported(de: DirEntry): Boolean = hasDirectFileAccess(de)

	open fun needsRefreshAfterWrite(): Boolean = false

	/**
	 * A name is valid when it is not empty, is not "." or "..", and holds no path separator or
	 * NUL character.
	 */
	open fun isValidName(parent: DirEntry, name: String): Boolean =
		name.isNotEmpty() && name != "." && name != ".." && name.indexOf('/') == -1 && name.indexOf('\u0000') == -1

	/**
	 * Lists the folder of the listing into it and returns the entries found.
	 */
	@Throws(FileSystemException::class)
	open fun listChildren(lister: DirListing): EntryList {
		listDirectory(lister)
		return lister.entries
	}

	@Throws(IOException::class)
	protected open fun listDirectory(lister: DirListing) {
	}

	@Throws(IOException::class)
	open fun reloadEntry(le: ListEntry) = updateMetadata(le)

	open fun updateMetadata(le: ListEntry) {
	}

	open fun onEntryChanged(de: DirEntry, altFullName: String?) {
	}

	open fun onInvalidName(e: InvalidNameException, pane: Pane, de: DirEntry) {
		showListingError(pane, de, e)
	}

	open fun showListingError(pane: Pane, de: DirEntry, e: Exception) {
		pane.browser.showError(e.messageOrClassName)
	}

	open fun getUid(le: ListEntry): Uri = Uri.Builder().scheme(scheme).path(le.path).build()

	open fun getUriForEntry(le: ListEntry): Uri = Uri.fromFile(File(le.path))

	/** Path shown to the user for the entry. */
	open fun getDisplayPath(le: ListEntry): String = le.path

	open fun getFullPath(le: ListEntry): String = le.path

	/**
	 * Path of the folder holding le relative to the folder parent, ending with '/' unless empty.
	 */
	open fun getRelativePath(le: ListEntry, parent: DirEntry): String {
		val base = parent.path
		val p = le.pathPrefix
		return if (p.startsWith(base)) p.substring(base.length).trimStart('/') else p
	}

	open fun getShareUri(le: ListEntry): Uri = getContentUri(le)

	open fun getContentUri(le: ListEntry): Uri = getUriForEntry(le)

	@Throws(IOException::class)
	open fun resolveUri(uri: Uri): ListEntry? = null

	open fun getFileSize(le: ListEntry): Long = le.size

	@Throws(IOException::class)
	open fun openInputStreamAt(le: ListEntry, offset: Int): InputStream =
		throw IOException("Can't read ${le.path}")

	@Throws(IOException::class)
	fun openInputStream(le: ListEntry, mode: Int = 0): InputStream = openInputStreamAt(le, mode)

	/**
	 * Opens the entry and skips to the position by reading.
	 */
	@Throws(IOException::class)
	open fun openStreamFromPosition(le: ListEntry, position: Long): InputStream =
		openInputStream(le).also { it.skipFully(position) }

	@Throws(IOException::class)
	open fun openInputStreamByPath(parent: DirEntry, virtPath: String): InputStream =
		throw IOException("Can't read $virtPath")

	/**
	 * Opens a stream writing a new file named newName in the folder le, or over le itself when
	 * newName is null.
	 */
	@Throws(IOException::class)
	open fun createNewOutputStream(le: ListEntry, newName: String? = null, length: Long = -1, lastModified: Long? = null): OutputStream =
		throw IOException("Can't write to ${le.path}")

	/**
	 * Writes the edited copy in tempFile back over the entry; bs, if given, sizes the copy buffer.
	 */
	@Throws(IOException::class)
	open fun writeTempFile(le: ListEntry, tempFile: File, bs: ByteArray?) {
		createNewOutputStream(le).use { os ->
			tempFile.inputStream().use { it.copyTo(os, bs?.size ?: DEFAULT_BUFFER_SIZE) }
		}
	}

	@Throws(IOException::class)
	open fun createDirectory(parentDir: DirEntry, name: String): DirEntry =
		throw IOException("Can't create folder $name")

	open fun createNewFolder(parent: DirEntry, name: String, pane: Pane, cb: CreateDirCallback) {
		try {
			cb.onResult(parent, createDirectory(parent, name), null)
		} catch (e: Exception) {
			cb.onResult(parent, null, e.messageOrClassName)
		}
	}

	open fun exists2(parentDir: DirEntry, name: String): Boolean = false

	/**
	 * Deletes the entry; with apply set a local file system may move it to the recycle bin.
	 */
	@Throws(IOException::class)
	open fun delete2(le: ListEntry, apply: Boolean): Boolean = false

	@Throws(IOException::class)
	open fun deleteFile(parent: DirEntry, name: String, apply: Boolean): Boolean = false

	/**
	 * Deletes le; a folder's content first when recursive.
	 */
	@Throws(IOException::class)
	open fun delete(le: ListEntry, recursive: Boolean): Boolean {
		if (recursive && le is DirEntry) {
			for (child in listChildren(DirListing(le)))
				if (!delete(child, true)) return false
		}
		return delete2(le, false)
	}

	/** delete that reports a failure as false instead of throwing. */
	fun deleteQuietly(le: ListEntry, recursive: Boolean): Boolean = try {
		delete(le, recursive)
	} catch (e: IOException) {
		false
	}

	@Throws(IOException::class)
	open fun renameEntry(le: ListEntry, newName: String): Boolean = false

	/**
	 * Renames le and reports the renamed entry, or an error text, to the callback.
	 */
	open fun rename(le: ListEntry, newName: String, pane: Pane, onRenameCompleted: (ListEntry?, String?) -> Unit) {
		try {
			if (renameEntry(le, newName)) onRenameCompleted(le, null)
			else onRenameCompleted(null, null)
		} catch (e: Exception) {
			onRenameCompleted(null, e.messageOrClassName)
		}
	}

	@Throws(IOException::class)
	open fun moveTo(le: ListEntry, newParent: DirEntry, rename: String?): Boolean = false

	/**
	 * Where le lies under base, as shown to the user: its folder's path relative to base, ending
	 * with '/' (empty right in base); null when le is not under base.
	 */
	open fun getDisplayPath(le: ListEntry, base: DirEntry): String? {
		val dir = le.parent?.path ?: return null
		val b = base.path
		if (!dir.startsWith(b)) return null
		val rel = dir.substring(b.length).trim('/')
		return if (rel.isEmpty()) rel else "$rel/"
	}

	/** Identity of a folder, to tell whether two entries stand for the same folder. */
	open fun getDirId(de: DirEntry): String = de.path

	/**
	 * Copies leSrc into parentDir as dstName. Returns 1 when copied, 0 when it failed; read and
	 * write errors are thrown as FileSystemIOException.
	 */
	@Throws(IOException::class)
	open fun writeStream(leSrc: ListEntry, size: Long, modified: Long, parentDir: DirEntry, dstName: String, helper: CancelableProgress, buf: ByteArray?): Int {
		try {
			leSrc.openStream().use { input ->
				createNewOutputStream(parentDir, dstName, size, modified).use { output ->
					copyStream(input, output, buf ?: ByteArray(65536), helper)
				}
			}
		} catch (e: IOException) {
			if (helper.isCancelled) return 0
			throw FileSystemIOException(e.messageOrClassName)
		}
		return if (helper.isCancelled) 0 else 1
	}

	/** True when written changes are kept back until flush (archives rewritten as a whole). */
	open fun needsFlush(): Boolean = false

	/** Text shown while flush runs. */
	open val flushTitleRes: Int get() = 0

	open fun flush() {
	}

	open fun discardChanges() {
	}

	open fun onTransferComplete(pane: Pane?) {
	}

	/**
	 * Asks for a password in a dialog titled title; cb gets the text when OK is pressed. With
	 * showPass set, the text is shown as typed.
	 */
	protected fun showPasswordDialog(browser: Browser, icon: Int, title: CharSequence, msg: CharSequence?, showPass: Boolean, cb: (String) -> Unit): BaseDialog =
		BaseDialog(browser, icon, 0).apply {
			setTitle(title)
			if (msg != null) setMessage(msg)
			val ed = EditText(context).apply {
				inputType = InputType.TYPE_CLASS_TEXT or
					if (showPass) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
			}
			setView(ed)
			setPositiveButton(R.string.ok) { cb(ed.text.toString()) }
			setNegativeButton(R.string.cancel, null)
			submitOnEnter(ed)
			show()
			ed.requestFocus()
		}

	override fun toString() = typeName

	/**
	 * Parameters and result of listing one folder: entries are added with addNamedEntry or
	 * addEntry, which put them under the folder and apply the filter.
	 */
	open class DirListing @JvmOverloads constructor(
		val parentDir: DirEntry,
		cancelStatus: CancelStatus? = null,
		val filter: EntryFilter? = null,
		val fullListing: Boolean = false,
		val isRecursive: Boolean = false,
	) {
		val cancelStatus: CancelStatus = cancelStatus ?: NOT_CANCELLED

		val entries = EntryList()

		val app: App get() = parentDir.app

		/** Path of the folder, ending with '/' unless it is empty. */
		var path: String = dirPath(parentDir)
			private set

		val isCancelled: Boolean get() = cancelStatus.isCancelled

		/** Whether the pane shows progress while this listing runs. */
		var showProgress = true

		val hasFilter: Boolean get() = filter != null

		/** Files of these kinds are listed as media entries (image, video, audio, PDF). */
		fun isImageSupported(mime: String?): Boolean = mime?.startsWith("image/") == true

		fun isVideoSupported(mainType: String?, ext: String?): Boolean = mainType == "video"

		fun isAudioSupported(mainType: String?, ext: String?): Boolean = mainType == "audio"

		fun isPdfSupported(mime: String?): Boolean = mime == "application/pdf"

		/** The error that stopped listing part way; the entries found before it are kept. */
		var listingError: Exception? = null
			private set

		fun handleListingError(e: Exception) {
			listingError = e
		}

		fun resetPath(p: String = "") {
			path = if (p.isNotEmpty() && !p.endsWith('/')) "$p/" else p
		}

		fun ensureCapacity(n: Int) = entries.ensureCapacity(entries.size + n)

		/**
		 * Adds le named name under the listed folder; the filter may reject it.
		 */
		fun addNamedEntry(le: ListEntry, name: String): Boolean {
			le.setPath(path + name)
			return addEntry(le)
		}

		fun addEntryWithPath(le: ListEntry, fullPath: String): Boolean {
			le.setPath(fullPath)
			return addEntry(le)
		}

		/**
		 * Puts le under the listed folder and adds it unless the filter rejects it.
		 */
		open fun addEntry(le: ListEntry): Boolean {
			le.parent = parentDir
			if (filter != null && !filter.accepts(le)) return false
			entries.add(le)
			return true
		}

		fun sort() {
			val cmp = app.entryComparator
			entries.sortWith(cmp)
		}

		companion object {
			private val NOT_CANCELLED = CancelStatus { false }

			private fun dirPath(de: DirEntry): String {
				val p = de.path
				return if (p.isNotEmpty() && !p.endsWith('/')) "$p/" else p
			}
		}
	}

	/** Failure of a file system operation, with a text for the user. */
	open class FileSystemException(msg: String? = null) : IOException(msg)

	/** A name, a password or a login that the file system refuses. */
	open class InvalidNameException(msg: String? = null) : FileSystemException(msg)

	/** A login that needs a second-factor code: the server entry asks for the code. */
	class EmptyNameException2F(msg: String? = null) : InvalidNameException(msg)

	/** An input/output failure reported with its text. */
	open class FileSystemIOException(msg: String?) : FileSystemException(msg)

	/** Listing stopped at a limit of the free version: start is the level needed, end the icon. */
	class IndexRangeException(val start: Int, val end: Int) : FileSystemException()

	/**
	 * Work running for an entry (listing, copying, ...) that the entry holds until it ends.
	 */
	abstract class FileAction(val friendlyName: String) {
		open fun cancel() {
		}

		open fun onBrowserAttached(browser: Browser) {
		}

		open fun onEntryReplaced(leNew: ListEntry) {
		}
	}

	/** Receives the result of createNewFolder: the new folder, or the error text. */
	fun interface CreateDirCallback {
		fun onResult(parent: DirEntry, dir: DirEntry?, err: String?)
	}

	/** An output stream that can give the entry of the file it wrote. */
	interface NewEntryStream {
		fun toEntry(): FileEntry
	}

	/** Counts gathered while a hierarchy is walked; isCollected is raised on every change. */
	class CopyStats {
		@Volatile var dirCount = 0
		@Volatile var fileCount = 0
		@Volatile var totalSize = 0L
		@Volatile var isCollected = false
		val totalCount: Int get() = dirCount + fileCount
	}

	/** Progress of a long transfer, in bytes done, that can be cancelled. */
	abstract class CancelableProgress : Cancelable {
		@Volatile private var cancelled = false
		override fun isCancelled() = cancelled
		override fun cancel() {
			cancelled = true
		}
		abstract fun onProgress(progress: Long)

		/** Only carries the cancel flag. */
		class NoopProgress : CancelableProgress() {
			override fun onProgress(progress: Long) {
			}
		}
	}

	/** A folder of a collected hierarchy, with the entries collected under it. */
	class HierarchyDirEntry(val sourceDir: DirEntry, val children2: EntryList?) : DirEntry(sourceDir)

	/** An entry of a collected hierarchy that is not a plain file, copied as a file from sourceFile. */
	class CopiedFile(val sourceFile: ListEntry) : FileEntry(sourceFile)

	/** Sets up the entry of a file just written: its full path, time and folder. */
	fun initFileEntry(fe: FileEntry, fullPath: String, time: Long, parent: DirEntry?) {
		fe.setPath(fullPath)
		fe.setTime(time)
		fe.parent = parent
	}

	companion object {
		/**
		 * Walks the entries and the folders under them. Folders come back as HierarchyDirEntry
		 * holding their collected children, other entries as they are (or as CopiedFile when not a
		 * FileEntry). Counts go to stats as they are found; the walk stops when cancelled.
		 */
		@JvmStatic
		fun collectHierarchy(app: App, entries: EntryList, cancel: CancelStatus, filter: EntryFilter?, stats: CopyStats?): EntryList {
			val out = EntryList()
			for (le in entries) {
				if (cancel.isCancelled) break
				if (le is DirEntry) {
					stats?.let { it.dirCount++; it.isCollected = true }
					val children = try {
						le.resolveFileSystem().listChildren(DirListing(le, cancel, filter))
					} catch (e: IOException) {
						null
					}
					out.add(HierarchyDirEntry(le, children?.let { collectHierarchy(app, it, cancel, filter, stats) }))
				} else {
					stats?.let { it.fileCount++; it.totalSize += le.size.coerceAtLeast(0); it.isCollected = true }
					out.add(if (le is FileEntry) le else CopiedFile(le))
				}
			}
			return out
		}

		/** Copies input to output until its end; progress gets the bytes done so far. */
		@JvmStatic
		@Throws(IOException::class)
		fun copyStream(input: InputStream, output: OutputStream, buffer: ByteArray, progressListener: CancelableProgress? = null): Long {
			var done = 0L
			while (progressListener?.isCancelled != true) {
				val n = input.read(buffer)
				if (n == -1) break
				output.write(buffer, 0, n)
				done += n
				progressListener?.onProgress(done)
			}
			return done
		}

		/** Joins two path parts with exactly one slash between them. */
		@JvmStatic
		fun joinPath(a: String, b: String): String = when {
			a.isEmpty() -> b
			a.endsWith('/') -> if (b.startsWith('/')) a + b.substring(1) else a + b
			b.startsWith('/') -> a + b
			else -> "$a/$b"
		}

		/** A password as it may stand in the user info of a URI. */
		@JvmStatic
		fun encodePassword(pass: String): String = Uri.encode(pass)

		private val passwordKey: SecretKeySpec by lazy {
			SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(App.instance.packageName.toByteArray()).copyOf(16), "AES")
		}

		/**
		 * Encrypts saved user info (AES, random IV before the data); the result is URL-safe
		 * Base64 without '@' or line breaks.
		 */
		@JvmStatic
		fun encryptPassword(s: String): String {
			val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
			val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
			c.init(Cipher.ENCRYPT_MODE, passwordKey, IvParameterSpec(iv))
			return Base64.encodeToString(iv + c.doFinal(s.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
		}

		/** Reverses encryptPassword; text that was not encrypted is returned as it is. */
		@JvmStatic
		fun decryptPassword(s: String): String = try {
			val b = Base64.decode(s, Base64.URL_SAFE)
			val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
			c.init(Cipher.DECRYPT_MODE, passwordKey, IvParameterSpec(b, 0, 16))
			String(c.doFinal(b, 16, b.size - 16))
		} catch (e: Exception) {
			s
		}
	}
}
