/*
 * Presents a directory of password-protected zip archives ("catalogs") as a browsable vault tree.
 * VaultFileSystem lists each .zip in vaultDir as a VaultZipEntry backed by a VaultZipFileSystem,
 * reusing instances held through weak references in fsCache. When a license upgrade is needed,
 * only the first catalog opens; later ones become LabelEntry rows, with a donation action added
 * once. VaultZipFileSystem keeps the real contents as an AES-encrypted inner data.zip, optionally
 * next to a .enc-pass entry holding an encrypted password for fingerprint unlock, and reads the
 * inner archive in place through a DataSource. Dialogs built on PasswordDialog collect passwords
 * and hand creation or password change to background tasks that end by selecting a directory in
 * the pane.
 */
package com.elnerel.Xplorf.FileSystem

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.ralrevel.FingerprintAuth
import com.ralrevel.PopupMenu
import com.selrevan.util.Cancelable
import com.selrevan.util.afterTextChanged
import com.selrevan.util.beforeLastDot
import com.selrevan.util.createAsyncTask
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.ExperimentsConfig
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.CancelableProgress
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.FileAction
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.IndexRangeException
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.InvalidNameException
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.NewEntryStream
import com.elnerel.Xplorf.FileSystem.ZipFileSystem.ZipRootEntry
import com.elnerel.Xplorf.ProgressDialog
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.ZipArchive
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryMenu
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.BackgroundTask
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.HelpDialog
import com.elnerel.Xplorf.utils.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.zip.CRC32

/**
 * File-level calls are passed to localFs, and the can* checks for directory entries all return
 * false, so catalogs are added and re-keyed only through the dialogs below.
 */
open class VaultFileSystem(a: App) : MediaStoreFileSystem(a) {
	protected class RootEntry(fs: VaultFileSystem) : DirEntry(fs, 0) {
		override val isSelectable = false
		override val displayName: String = fs.app.getString(R.string.vault)

		init {
			iconRes = R.drawable.le_vault
			setPath(fs.vaultDir)
		}

		override val children: Collection<EntryMenu> get() = buildList {
			add(object : EntryMenu(app, operation.priority, operation.fallbackPriority) {
				override fun execute(b: Browser, pane: Pane) = operation.runOnBrowser(b, false)
			})
			add(object : EntryMenu(app, R.drawable.le_add, R.string.TXT_NEW) {
				override fun execute(b: Browser, pane: Pane) = (fileSystem as VaultFileSystem).showAddCatalogDialog(pane, this@RootEntry)
			})
		}

		/**
		 * Dropping the cache each time the root joins a pane makes the next listing build fresh
		 * archive file systems through zipFsFor.
		 */
		override fun onPaneAdded(pane: Pane) {
			(fileSystem as VaultFileSystem).clearCache()
		}
	}

	/**
	 * n must be non-null (n!! throws otherwise); the vault, not the zip, is reported as the
	 * resolved file system.
	 */
	class VaultZipEntry(private val vaultFs: VaultFileSystem, n: ZipRootEntry?) : ZipRootEntry(n!!) {
		override val displayTitle = "Vault"
		override val children: Collection<EntryMenu> get() =
			setOf(object : EntryMenu(app, R.drawable.lock, R.string.change_password) {
				override fun execute(b: Browser, pane: Pane) =
					vaultFs.showChangePasswordDialog(pane, this@VaultZipEntry)
			})

		override fun getResolvedFileSystem(): BaseFileSystem = vaultFs
	}

	protected class VaultZipFileSystem(wFS: LocalFileSystem, fullPath: String) : ZipFileSystem(wFS, fullPath) {
		/**
		 * Holds the inner data.zip entry when the outer file uses the wrapped layout, or null when
		 * the outer zip is read directly.
		 */
		private var dataEntry: ZipArchive.ZipEntry? = null
		/**
		 * An encrypted password handed over by the fingerprint dialog, kept until openArchive
		 * stores it in encPass.
		 */
		private var pendingPass: ByteArray? = null
		private var encPass: ByteArray? = null
		/**
		 * Set when the next openArchive should reload the archive so encPass takes the pending
		 * value.
		 */
		private var needsPass = false
		private var archive: ZipArchive? = null
		val archivePath: String = fullPath

		override val passKey: String? get() = null

		/**
		 * Writes the whole new archive as a single stored (method 0), AES-encrypted entry named
		 * data.zip inside an outer zip, which matches the layout openArchive looks for.
		 */
		private class EncryptingOutputStream(
			os: OutputStream,
			private val newEntryStream: NewEntryStream,
			password: String,
			private val encryptedPass: ByteArray?,
		) : OutputStream(), NewEntryStream {

			private val entry = ZipArchive.ZipEntry("data.zip", 0).apply {
				method = 0
				crc = 0
				enableAesEncryption()
			}
			/**
			 * The entry is opened during construction, so every byte written afterwards lands
			 * inside the encrypted data.zip.
			 */
			private val zip = ZipArchive.ZipOutputStream(os).apply {
				putNextEntry(entry, false, password)
			}

			private var closed = false

			/**
			 * Closing first completes the outer zip before the wrapped stream turns the file into
			 * an entry.
			 */
			override fun toEntry(): FileEntry {
				close()
				return newEntryStream.toEntry()
			}

			/**
			 * Only bulk writes are passed to the zip; a single-byte write throws.
			 */
			override fun write(b: Int) = throw IllegalStateException()
			override fun write(b: ByteArray, off: Int, len: Int) = zip.write(b, off, len)

			/**
			 * The closed flag makes a second close, for example after toEntry, return at once
			 * instead of finishing the zip twice.
			 */
			override fun close() {
				if (closed) return
				closed = true
				zip.closeEntry()

				if (encryptedPass != null) {
					// A stored entry needs its size, compressed size and CRC set before its data;
					// with method 0 both sizes equal the byte count.
					ZipArchive.ZipEntry(".enc-pass").apply {
						method = 0
						size = encryptedPass.size.toLong()
						compressedSize = encryptedPass.size.toLong()
						val crc = CRC32()
						crc.update(encryptedPass)
						this.crc = crc.value
					}.let {
						zip.putNextEntry(it)
						zip.write(encryptedPass)
						zip.closeEntry()
					}
				}

				zip.close()
			}
		}

		override fun createOutputStream(fileName: String): OutputStream {
			var os = super.createOutputStream(fileName)
			password?.let {
				// With no password set the plain stream from the base class is used unchanged; the
				// cast relies on the base stream being a NewEntryStream.
				os = EncryptingOutputStream(os, os as NewEntryStream, it, encPass)
			}
			return os
		}

		/**
		 * Prompts for the password when opening fails on it, then collapses and re-expands the
		 * directory so openArchive runs again with the new password.
		 */
		override fun onInvalidName(e: InvalidNameException, pane: Pane, de: DirEntry) {
			// 3 when an encrypted password is stored, 1 otherwise; 4 always set
			val modes = (if (encPass != null) 3 else 1) or 4

			object : FingerprintAuth(pane.app, "vault") {
				override fun onResult(pass: String?, biometricAuth: Boolean) {
					// Typing a password while an encrypted one is stored clears pendingPass and
					// sets needsPass, so the next openArchive sets encPass to null.
					if (!biometricAuth) {
						if (encPass != null) {
							pendingPass = null
							needsPass = true
						}
					} else {
						// After biometric unlock, a rewrite stays requested only if onEncrypted
						// supplied a new encrypted password.
						if (pendingPass == null)
							needsPass = false
					}
					setPassword(pass.orEmpty())
					de.collapse(pane)
					de.expand(pane, false)
				}

				override fun onError(err: CharSequence) {
					pane.browser.showError(err)
				}

				/**
				 * Receives a freshly encrypted password; openArchive moves it into encPass on the
				 * next open.
				 */
				override fun onEncrypted(bs: ByteArray?) {
					pendingPass = bs
					needsPass = true
				}
			}.showDialog(app, pane.browser, 0, null, modes, encPass)
		}

		/**
		 * Exposes one entry of the outer zip as a DataSource, so the inner data.zip is read in
		 * place; InvalidNameException from the entry is rethrown as IOException.
		 */
		private class ZipStreamSource(private val entry: ZipArchive.ZipEntry) : ZipArchive.DataSource {
			private val length = entry.size
			override fun openAt(offset: Long): InputStream {
				try {
					return entry.openStreamAt(offset)
				} catch (e: InvalidNameException) {
					throw IOException(e.messageOrClassName)
				}
			}

			override fun size(): Long = length
		}

		/**
		 * Reads the inner data.zip when the wrapped layout was found, else the outer file through
		 * the base class.
		 */
		override fun getInputStream() =
			dataEntry?.let {
				try {
					it.openStream()
				} catch (e: InvalidNameException) {
					throw IOException(e.messageOrClassName)
				}
			} ?: super.getInputStream()

		/**
		 * An archive set during a reload is returned as is; otherwise the outer file is opened
		 * with the current password and encPass is reloaded from .enc-pass.
		 */
		override fun openArchive(): ZipArchive {
			archive?.let { return it }
			dataEntry = null

			var a = ZipArchive(archiveFile, password, null)
			encPass = null
			a.findEntry(".enc-pass")?.let { it.openStream().use { enc -> encPass = enc.readBytes() } }
			val z = a.findEntry("data.zip")
			// data.zip stored inside an AES-encrypted entry
			if (z != null && z.method == 99 && z.getEffectiveMethod() == 0) {
				// Opening the stream once before keeping the entry makes any failure of the
				// encrypted entry surface here, inside openArchive.
				z.openStream().close()
				dataEntry = z
				a = ZipArchive(ZipStreamSource(z), null, null)
			} else {
				// Files without the data.zip wrapper go through the outer archive's own encryption
				// check.
				a.checkEncryption()
			}

			// archive is set only while loadArchive runs, so the early return above hands this
			// instance to nested opens; finally clears it, and openArchiveFile then reopens the
			// file.
			if (needsPass && dataEntry != null) {
				needsPass = false
				encPass = pendingPass
				pendingPass = null
				try {
					archive = a
					loadArchive()
					a = openArchiveFile()!!
				} finally {
					archive = null
				}
			}

			return a
		}

		/**
		 * The archive file has been replaced on disk, so the held instance is dropped before the
		 * base class handles the new file.
		 */
		override fun onTempFileWritten(tmpFile: FileEntry) {
			archive = null
			super.onTempFileWritten(tmpFile)
		}

		override fun isEditable(le: ListEntry): Boolean =
			le is DirEntry && le.isEnabled2

		/**
		 * A new password invalidates the stored encrypted one; openArchive reloads it from
		 * .enc-pass.
		 */
		override fun setPassword(pw: String) {
			super.setPassword(pw)
			encPass = null
		}
	}

	/**
	 * The popup listener tells the two items apart by order: order 1 opens the new-catalog dialog,
	 * any other order runs the Operation stored in the item's tag.
	 */
	inner class OptionsEntry : ActionEntry(this@VaultFileSystem, R.drawable.op_settings, app.getString(R.string.options)) {
		override val sortIndex: Int = 100

		override fun onClick(pane: Pane, view: View?) {
			if (view == null)
				return

			val menu = PopupMenu(pane.browser, true) { _, item, _ ->
				if (item.order != 1)
					(item.tag as Operation).runOnEntry(pane.browser, pane, null, parent!!, false)
				else
					showAddCatalogDialog(pane, parent as RootEntry)
				true
			}

			menu.addIconItem(operation.priority, operation.fallbackPriority, operation.fallbackPriority).tag = operation
			menu.addIconItem(R.drawable.le_add, R.string.TXT_NEW, 1)
			menu.showAt(view)
		}
	}

	/**
	 * Shared password and repeat fields; subclasses supply isValid and submit. butOk is set only
	 * in showWithOkButton, and the listeners read it, so subclasses call showWithOkButton from
	 * their init.
	 */
	protected abstract class PasswordDialog(ctx: Context, layout: Int): BaseDialog(ctx, 0, 0) {
		val root: View = layoutInflater.inflate(layout, null)
		/**
		 * The keyboard Go action submits and closes only for valid input; returning false leaves
		 * the dialog open.
		 */
		protected val editorActionListener =  TextView.OnEditorActionListener { _, _, _ ->
			if (isValid()) {
				submit()
				dismiss()
				true
			} else
				false
		}
		protected val textChanged: (String) -> Unit = { butOk.isEnabled = isValid() }
		lateinit var butOk: Button
		protected val passwordEdit: EditText
		protected val repeatEdit: EditText

		protected abstract fun submit()

		protected abstract fun isValid(): Boolean

		init {
			val edP = (0..1).map {
				root.findViewById<EditText>(if (it == 0) R.id.password else R.id.repeat).apply {
					imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_GO
					setOnEditorActionListener(editorActionListener)
					inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
					transformationMethod = PasswordTransformationMethod.getInstance()
					afterTextChanged(textChanged)
				}
			}
			passwordEdit = edP[0]
			repeatEdit = edP[1]

			// Showing the password clears and disables the repeat field, and isValid skips the
			// match check while it is disabled.
			root.findViewById<CheckBox>(R.id.show).setOnCheckedChangeListener { _, checked ->
				if (checked) {
					passwordEdit.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					passwordEdit.transformationMethod = null
					repeatEdit.setText(null)
					repeatEdit.isEnabled = false
				} else {
					passwordEdit.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
					passwordEdit.transformationMethod = PasswordTransformationMethod.getInstance()
					repeatEdit.isEnabled = true
				}
				// Changing input type and transformation can move the cursor, so it is put back at
				// the end before the OK state is recomputed.
				passwordEdit.setSelection(passwordEdit.text.length)
				textChanged(passwordEdit.text.toString())
			}

			setContentView(root)
			// Validity is checked again at click time before submit runs.
			setPositiveButton(R.string.ok) { if (isValid()) submit() }
			setNegativeButton(R.string.cancel, null)
		}

		/**
		 * OK starts disabled until a text change makes isValid true.
		 */
		protected fun showWithOkButton() {
			show()
			butOk = getButton(DialogInterface.BUTTON_POSITIVE)
			butOk.isEnabled = false
			adjustForKeyboard()
		}

		final override fun setContentView(view: View) {
			super.setContentView(view)
		}
	}

	protected inner class ChangePasswordDialog(private val pane: Pane, private val ve: VaultZipEntry) : PasswordDialog(pane.browser, R.layout.vault_change_password) {
		private val currPass = root.findViewById<EditText>(R.id.curr_pass).apply {
			setOnEditorActionListener(editorActionListener)
			afterTextChanged(textChanged)
		}

		override fun isValid(): Boolean {
			val p = passwordEdit.text.toString()
			if (p.isEmpty())
				return false

			// A new password is accepted only when it is non-empty and, while the repeat field is
			// enabled, matches it.
			return !repeatEdit.isEnabled || p == repeatEdit.text.toString()
		}

		/**
		 * The operation is stored as the entry's task, then the pane moves to the catalog's
		 * parent.
		 */
		override fun submit() {
			val n = ve
			n.task = ChangePasswordOp(pane, n, currPass.text.toString(), passwordEdit.text.toString())
			pane.selectDir(ve.parent!!)
		}

		init {
			setLogo(R.drawable.le_folder_vault)
			setTitle(R.string.change_password)

			showWithOkButton()
			currPass.requestFocus()
		}
	}

	private inner class ChangePasswordOp(private val pane: Pane, _ve: VaultZipEntry, private val currPass: String, private val newPass: String) : BackgroundTask("Change password", pane.panes) {
		private var entry: ListEntry = _ve

		/**
		 * Progress arrives as a Long and is narrowed to Int for the dialog.
		 */
		private val progress = object : CancelableProgress() {
			override fun onProgress(l: Long) {
				setProgress(l.toInt())
			}
		}

		/**
		 * The archive is read with the old password and rewritten whole, then the new password is
		 * set; if the old password is wrong, recompress throws InvalidNameException and the new
		 * password is never applied.
		 */
		private val task: Cancelable = createAsyncTask({
			// The entry is read at run time because onEntryReplaced may have swapped it after
			// construction.
			val l = entry.fileSystem as VaultZipFileSystem
			l.reset()
			l.setPassword(currPass)
			l.recompress()
			l.setPassword(newPass)
			l.setProgressListener(progress)
			// The second reset makes the next open read the rewritten file with the new password.
			l.reset()
		}, { onFinished(true) }, { e ->
			val msg = if (e is InvalidNameException) pane.app.getString(R.string.TXT_INVALID_PASSWORD) else "Failed to change password"
			app.showMessage(msg, true)
		}, {
			// Clears the entry's task, selects the parent directory and closes the progress
			// dialog.
			entry.task = null
			pane.selectDir(entry.parent!!)
			dismissDialog()
		}, threadName = "Change pass", onPostExecute = { onFinished(false) })

		/**
		 * Cancels the base task, the progress callback and the async work together.
		 */
		override fun cancel() {
			super.cancel()
			progress.cancel()
			task.cancel()
		}

		private inner class RecompressingDialog(context: Context) : ProgressDialog(context) {
			init {
				setLogo(R.drawable.le_folder_vault)
				setTitle(R.string.recompressing)
				setMessage(R.string._TXT_PLEASE_WAIT)
				setIndeterminate()
				setProgress(0)
				// Cancelling the dialog cancels the whole operation.
				setOnCancelListener { this@ChangePasswordOp.cancel() }
			}
		}

		init {
			onBrowserAttached(pane.browser)
		}

		override fun onEntryReplaced(leNew: ListEntry) {
			entry = leNew
		}

		override fun execute(browser: Browser) {
			RecompressingDialog(browser).apply {
				setDialog(this)
				show()
			}
		}

		/**
		 * The success message appears only when the operation was not cancelled.
		 */
		override fun onFinished(canceled: Boolean) {
			if (!canceled) {
				app.showMessage(app.getString(R.string.change_password) + ": " + app.getString(R.string.ok))
			}
		}
	}

	/**
	 * Placeholder row for a catalog beyond the license limit; listing it throws
	 * IndexRangeException.
	 */
	private inner class LabelEntry(label: String, l: Long) : DirEntry(this@VaultFileSystem, l) {
		override val isSelectable = false
		override val displayName = label
		override val sortIndex = -2
	}

	private inner class DonationRequiredOp(app: App) : ActionEntry(this@VaultFileSystem, R.drawable.op_donate, app.getString(R.string.donation_required)) {
		override val sortIndex = -1
		override fun onClick(pane: Pane, view: View?) = Browser.showDonation(pane.browser, 3, R.drawable.le_vault, "Vault")
	}

	override fun isEditable(le: ListEntry): Boolean = false

	/**
	 * Only .zip files in vaultDir become entries, named without their extension; the Options entry
	 * is always appended.
	 */
	override fun listDirectory(lister: DirListing) {
		if (lister.parentDir is LabelEntry) {
			throw IndexRangeException(3, R.drawable.le_vault)
		}

		// A missing or unreadable directory gives null here, so only the Options entry is listed.
		val ss = File(vaultDir).list()
		val limitNeeded = LicenseManager.isUpgradeNeeded(3)
		// Cancellation is checked once before the loop, not between files.
		if (ss != null && !lister.cancelStatus.isCancelled) {
			for (de in ss) {
				when {
					fileExtensionLowerCase(de) != "zip" -> continue
					else -> {
						val path = "$vaultDir/$de"
						val f = File(path)
						val le = f.lastModified()
						val name = beforeLastDot(de)

						val child = when {
							// With the limit, the first zip is added while entries is empty and
							// opens normally. At the second zip the size is 1, so the donation
							// action is added before its label. At the third the size is 3, so
							// only a label is added.
							lister.entries.size > 0 && limitNeeded -> {
								if (lister.entries.size == 1)
									lister.addEntry(DonationRequiredOp(app))
								LabelEntry(name, le)
							}
							else -> VaultZipEntry(this, zipFsFor(path).apply {
								setFileSize(f.length())
							}.createRootEntry(le)).apply {
								setMimeType("application/zip")
								customTitle = name
							}
						}
						with(child) {
							iconRes = R.drawable.le_folder_vault
							setPath(path)
							// Names starting with a dot are marked busy.
							busy = de.startsWith(".")
							isExpandable = true
							lister.addEntry(this)
						}
					}
				}
			}
		}
		lister.addEntry(OptionsEntry())
	}

	override val typeName: String = "Vault"

	fun createRootEntry(): DirEntry = RootEntry(this)

	/**
	 * A successful change drops the cached file system for that path, so the next lookup builds a
	 * new one.
	 */
	override fun setWritable(fullPath: String, writable: Boolean): Boolean {
		val ok = localFs.setWritable(fullPath, writable)
		if (ok)
			removeCached(fullPath)
		return ok
	}

	override fun renameFile(srcPath: String, dstPath: String) =
			localFs.renameFile(srcPath, dstPath)

	override fun createNewOutputStream(le: ListEntry, name: String?, sizeHint: Long, time: Long?) =
		localFs.createNewOutputStream(le, name, sizeHint, time)

	protected fun addToCache(fs: VaultZipFileSystem) {
		synchronized(this) {
			fsCache.add(WeakReference(fs))
		}
	}

	protected fun showChangePasswordDialog(pane: Pane, ve: VaultZipEntry) {
		ChangePasswordDialog(pane, ve)
	}

	/**
	 * Vault entries always report size 0.
	 */
	override fun getFileSize(fullPath: String): Long {
		return 0
	}

	override fun isDirectory2(path: String) = false
	override fun onEntryChanged(de: DirEntry, name: String?) {}
	override fun canRename(de: DirEntry) = false
	override fun canCreateDir(parent: DirEntry) = false
	override fun canList(de: DirEntry) = false
	override fun canDelete(de: DirEntry) = false
	override fun canPaste(de: DirEntry) = false

	override fun getDisplayPath(le: ListEntry): String = when (le) {
		is RootEntry -> app.getString(R.string.vault)
		else -> super.getDisplayPath(le)
	}

	/**
	 * Users see names without .zip: renaming to "Photos" renames the file to Photos.zip, then sets
	 * the title and name to "Photos".
	 */
	override fun renameEntry(le: ListEntry, newName: String): Boolean {
		val ok = super.renameEntry(le, "$newName.zip")
		if (ok) {
			when (le) {
				is ZipRootEntry -> le.customTitle = newName
				else -> {}
			}
			le.name = newName
		}
		return ok
	}

	/**
	 * Empty names are rejected; others are checked by the base class with .zip appended.
	 */
	override fun isValidName(parent: DirEntry, name: String): Boolean {
		if (name.isEmpty())
			return false
		return super.isValidName(parent, "$name.zip")
	}

	private val vaultDir: String
	protected val localFs: LocalFileSystem

	/**
	 * A vault directory set in ExperimentsConfig comes with a LocalFileSystem for it; otherwise
	 * external storage is required (checkNotNull throws) and the app's local file system is used.
	 */
	init {
		val vd = ExperimentsConfig.instance?.vaultDir
		if (vd != null) {
			vaultDir = vd
			localFs = LocalFileSystem2.fileSystemFor(vd) as LocalFileSystem
		} else {
			val data = checkNotNull(App.getExternalStorageDir())
			vaultDir = "${data.absolutePath}/.X-plore vault"
			localFs = app.localFileSystem
		}
	}

	/**
	 * Weak references let unused archive file systems be collected; addToCache, clearCache and
	 * removeCached lock on this, and zipFsFor walks the list without the lock.
	 */
	private val fsCache = arrayListOf<WeakReference<VaultZipFileSystem>>()

	private fun clearCache() {
		synchronized(this) {
			fsCache.clear()
		}
	}

	private fun removeCached(path: String) {
		synchronized(this) {
			fsCache.removeAll {
				val zfs = it.get()
				zfs == null || zfs.archivePath == path
			}
		}
	}

	// Reuses a cached archive file system for the path while its file still exists
	private fun zipFsFor(path: String): VaultZipFileSystem {
		// Walking backwards keeps removeAt from shifting entries not yet visited; collected
		// references are pruned along the way.
		var i = fsCache.size
		while (i-- > 0) {
			val zfs = fsCache[i].get()
			if (zfs == null)
				fsCache.removeAt(i)
			else if (zfs.archivePath == path) {
				// A cached instance for a deleted file is removed, and a new one is built below.
				if (File(path).exists())
					return zfs
				fsCache.removeAt(i)
				break
			}
		}
		val zfs = VaultZipFileSystem(localFs, path)
		addToCache(zfs)
		return zfs
	}

	private fun showAddCatalogDialog(pane: Pane, re: RootEntry) {
		AddCatalogDialog(pane, re)
	}

	/**
	 * Any running task on the root is cancelled before the new one is assigned.
	 */
	private fun addCatalog(pane: Pane, re: RootEntry, name: String, pass: String) {
		re.cancelTask()
		re.assignBackgroundTask(AddCatalogOp(pane, re, name, pass), pane, false)
	}

	private inner class AddCatalogDialog(private val pane: Pane, val re: RootEntry) : PasswordDialog(pane.browser, R.layout.vault_add_catalog) {
		private val nameEdit: EditText
		private var job: Job? = null
		private var valid = false

		/**
		 * valid comes from the asynchronous name check started on each edit of the name field.
		 */
		override fun isValid(): Boolean {
			if (!valid)
				return false

			val p = passwordEdit.text.toString()
			if (p.isEmpty())
				return false

			return !repeatEdit.isEnabled || p == repeatEdit.text.toString()
		}

		override fun submit() {
			addCatalog(pane, re, nameEdit.text.toString(), passwordEdit.text.toString())
		}

		init {
			setLogo(R.drawable.le_folder_vault)
			setTitle(R.string.new_catalog)

			nameEdit = root.findViewById<EditText>(R.id.name).apply {
				setOnEditorActionListener(editorActionListener)
				// Each edit cancels the previous check and runs isValidName on the IO dispatcher;
				// the OK state changes only when the result flips.
				afterTextChanged { name ->
					job?.cancel()
					job = launch {
						val v = withContext(Dispatchers.IO) { isValidName(re, name.trim().toString()) }
						if (v != valid) {
							valid = v
							butOk.isEnabled = isValid()
						}
					}
				}
			}

			showWithOkButton()
			nameEdit.requestFocus()
		}
	}

	private inner class AddCatalogOp(private val pane: Pane, private val re: RootEntry, private val name: String, private val pass: String) : FileAction("Vault add") {
		private val task: Cancelable = createAsyncTask({
			// create all parent folders of the vault dir
			var i = 0
			while (i < vaultDir.length) {
				i = vaultDir.indexOf('/', i + 1)
				if (i == -1)
					i = vaultDir.length
				val s = vaultDir.substring(0, i)
				if (!localFs.isDirectory2(s))
					App.log("Can't create dir: $s")
			}

			val path = "$vaultDir/$name.zip"
			// Drops any cached file system for a file of the same name before the new one is made.
			removeCached(path)

			val l = VaultZipFileSystem(localFs, path)
			l.setPassword(pass)
			// The file system is cached only after loadArchive succeeds; on IOException the path
			// is made read-only and the error is rethrown with a prefix.
			try {
				l.loadArchive()
				addToCache(l)
			} catch (e: IOException) {
				setWritable(path, false)
				throw IOException("Can't add catalog: ${e.message}")
			}
		}, onError = { e -> pane.browser.showError(e.messageOrClassName) }, onDone = {
			if (re.task == this@AddCatalogOp) re.clearBackgroundTask(pane)
			pane.selectDir(re)
		}, threadName = "Vault add", onPostExecute = {})

		override fun cancel() {
			task.cancel()
		}
	}

	companion object {
		/**
		 * The help Operation is used both by the root entry's menu and by the Options popup.
		 */
		private val operation = object : Operation(R.drawable.help, R.string.help, "Help") {
			override fun runOnBrowser(browser: Browser, alt: Boolean) {
				val t = browser.getString(R.string.vault)
				HelpDialog(browser, t, R.drawable.le_vault, "vault")
			}
		}
	}

}
