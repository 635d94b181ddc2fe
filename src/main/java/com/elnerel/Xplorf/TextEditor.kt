/*
 * An Android activity that opens one text file, from a file entry or a file or content URI, and
 * lets the user edit, search and save it. onCreate builds an EditorState from the intent, or takes
 * it back from the object kept across a configuration change, and loads the text on a background
 * task through readText. Edits set the modified flag, which drives the title star, the enabled
 * Save item and the save prompt on back. Saving calls writeText on another background task; it
 * writes a temp file in the chosen encoding and then copies it to the entry's file system or the
 * content URI. Shell scripts also get an Execute item.
 */
package com.elnerel.Xplorf

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.text.GetChars
import android.text.InputType
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.ralrevel.MimeTypes
import com.selrevan.util.Cancelable
import com.selrevan.util.afterTextChanged
import com.selrevan.util.afterLastSlash
import com.selrevan.util.closeSliently
import com.selrevan.util.createAsyncTask
import com.selrevan.util.queryDisplayName
import com.selrevan.util.messageOrClassName
import com.selrevan.util.pathNotNull
import com.selrevan.util.isFileScheme
import com.selrevan.util.querySize
import com.selrevan.util.setGone
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.ShellRunOperation
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.util.Locale

class TextEditor : AppCompatActivity() {
	private var searchView: SearchView? = null
	/**
	 * Assigned in onCreate before anything else reads it; it stays disabled while text is loading
	 * or saving.
	 */
	private lateinit var editText: EditText
	/**
	 * Label shown in the action bar; updateTitle prefixes it with "* " while there are unsaved
	 * changes.
	 */
	private var title: String? = null
	/**
	 * Index into fontSizes; onCreate overwrites it from prefs.
	 */
	private var fontSizeIndex = 2
	/**
	 * The running load or save task, if any; save cancels the previous one and onDestroy cancels
	 * it.
	 */
	private var task: Cancelable? = null

	/**
	 * Object retained across a configuration change: the live Editable, the shared EditorState and
	 * the selection, so no reload from disk is needed.
	 */
	private class SavedState(val text: CharSequence, val state: EditorState, val selectionStart: Int, val selectionEnd: Int)
	/**
	 * Kept by reference in SavedState, so the modified flag and last query survive recreation of
	 * the activity.
	 */
	private class EditorState(val fileInfo: FileInfo) {
		var searchQuery: String? = null
		var modified = false
	}
	/**
	 * encoding stays null until readText sets it; writeText uses it to pick the output charset.
	 */
	open class FileInfo(val label: String, val entry: FileEntry? = null, val uri: Uri? = null, var encoding: String? = null) {
		/**
		 * Set by readText when the file began with a byte order mark; writeText then writes a
		 * UTF-8 mark back.
		 */
		var bom = false
	}

	interface MessageListener {
		fun onMessage(msg: String)
	}

	interface ProgressListener : MessageListener {
		fun onProgress(p: Int)
		/**
		 * Largest size in bytes readText will load before reporting out of memory.
		 */
		val maxSize: Long
		/**
		 * Polled once per read chunk, and a true value makes readText return null.
		 */
		val isCancelled: Boolean
	}

	private lateinit var state: EditorState
	private lateinit var app: App

	/**
	 * Only files with a path and the shell MIME type count, so content URIs without an entry never
	 * show Execute.
	 */
	private fun isShellScript() = getFilePath()?.let {
		MimeTypes.INSTANCE.mimeForFileName(it)
	} == "text/x-sh"

	private fun executeScript() {
		// Unsaved edits are saved first and this method runs again from the save callback; the
		// second check avoids looping if the flag is still set.
		if (state.modified)
			return save { if (state.modified) app.showToast("Failed to save file") else executeScript() }

		ShellRunOperation.INSTANCE.runScript(this, app, getFilePath() ?: "/")
	}

	private fun getFilePath() = state.fileInfo.entry?.path2

	private fun save(onSaved: (() -> Unit)?) {
		// The live Editable is passed to the worker, so the editor is disabled to keep the text
		// still while it is written.
		val text = editText.text
		editText.isEnabled = false

		task?.cancel()
		task = createAsyncTask(
			doInBackground = {
				writeText(app, text, state.fileInfo, object : MessageListener {
					override fun onMessage(msg: String) = showMessage(msg, false)
				})
			},
			onError = { e -> app.showError(getString(R.string.TXT_ERROR)+'\n'+e.messageOrClassName) },
			onPostExecute = { result ->
				if (result) {
					state.modified = false
					updateTitle()
					invalidateOptionsMenu()
					app.showToast(R.string.saved)
					onSaved?.invoke()
				}
			},
			onDone = {
				editText.isEnabled = true
				task = null
			}, threadName = "Save text file"
		)
	}

	/**
	 * Searches forward, case-insensitively, from the cursor and wraps once to the top; does
	 * nothing before a query has been submitted.
	 */
	private fun searchText() {
		val query = state.searchQuery ?: return
		val lcQuery = query.lowercase(Locale.getDefault())

		val text = editText.text.toString()
		var start = editText.selectionStart
		// With a match already selected the search starts one character later, so the same hit is
		// not found again. For "abcabc" with "abc" selected at 0..3, the search starts at 1 and
		// selects 3..6.
		if (editText.selectionEnd != start) start++

		var startedAtTop = false
		var i = indexOfIgnoreCase(text, lcQuery, start)
		// Wrap only when the first pass did not already cover the whole text from 0.
		if (i == -1 && start > 0) {
			startedAtTop = true
			i = indexOfIgnoreCase(text, lcQuery, 0)
		}

		if (i != -1) {
			editText.setSelection(i, i + query.length)
			if (startedAtTop)
				app.showToast("Search repeated from top")
		} else
			app.showError(getString(R.string.TXT_ERR_TEXT_NOT_FOUND)+" "+query)
	}

	private fun setEditorText(s: CharSequence?) {
		try {
			editText.setText(s)
			editText.isEnabled = true
		} catch (oom: OutOfMemoryError) {
			System.gc()
			editText.setText("Out Of Memory Error:\n"+ oom.messageOrClassName)
			editText.isEnabled = false
		}
		// The change listener is attached after setText, so putting the loaded text in does not
		// itself flag the document as modified.
		editText.afterTextChanged {
			if (!state.modified) {
				state.modified = true
				updateTitle()
				invalidateOptionsMenu()
			}
		}
	}

	private fun applyFontSize() {
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizes[fontSizeIndex].toFloat())
	}

	/**
	 * Callable from worker threads: off the UI thread it re-posts itself with runOnUiThread. With
	 * finish true, cancelling the dialog closes the editor.
	 */
	private fun showMessage(msg: CharSequence, finish: Boolean) {
		if (App.isUiThread()) {
			val dlg = BaseDialog(this, android.R.drawable.ic_dialog_alert, R.string.TXT_ERROR)
			dlg.setMessage(msg)
			if (finish) dlg.setOnCancelListener { this.finish() }
			dlg.show()
		} else runOnUiThread { showMessage(msg, finish) }
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.text_edit_menu, menu)
		run {
			// Font sizes go in group 1 with item ids 1 to 5 (index plus one);
			// onOptionsItemSelected decodes these ids by range.
			val m = menu.findItem(R.id.font_size).subMenu as SubMenu
			m.setHeaderIcon(m.item.icon)
			for (i in fontSizes.indices)
				m.add(1, i+1, 0, fontSizes[i].toString())
			m.setGroupCheckable(1, true, true)
		}
		run {
			val m = menu.findItem(R.id.encoding).subMenu as SubMenu

			m.setHeaderIcon(m.item.icon)
			// Encodings go in group 5 with ids 10 plus the index, for example "utf-16" gets 11.
			for (i in encodings.indices)
				m.add(5, 10+i, 0, encodings[i])
			m.setGroupCheckable(5, true, true)
		}
		supportActionBar ?: return super.onCreateOptionsMenu(menu)

		searchView = (menu.findItem(R.id.search).actionView as SearchView?)?.apply {
			queryHint = getText(R.string.TXT_FIND)
			isSubmitButtonEnabled = true
			// Gaining focus refills the search box with the last submitted query.
			setOnQueryTextFocusChangeListener { v, hasFocus ->
				state.searchQuery?.let {
					if (hasFocus) (v as SearchView).setQuery(it, false)
				}
			}
			setOnQueryTextListener(object: SearchView.OnQueryTextListener {
				override fun onQueryTextChange(newText: String) = true

				override fun onQueryTextSubmit(query: String): Boolean {
					state.searchQuery = query
					invalidateOptionsMenu()
					searchText()
					return true
				}
			})
		}

		return super.onCreateOptionsMenu(menu)
	}

	private fun showSearchView() { searchView?.isIconified = false }
	override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			showSearchView()

		return super.onKeyUp(keyCode, event)
	}
	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		// Checks the current size and encoding items; an encoding not in the list, such as
		// "utf-16le" from a BOM, leaves none checked.
		menu.findItem(fontSizeIndex+1)?.isChecked = true
		var iEnc = 0
		for (n in encodings) {
			if (n == state.fileInfo.encoding) {
				menu.findItem(10+iEnc)?.isChecked = true
				break
			}
			++iEnc
		}
		menu.setGroupEnabled(R.id.search_next, state.searchQuery != null)
		menu.setGroupEnabled(R.id.save, state.modified)
		menu.setGroupVisible(R.id.execute, isShellScript())
		return super.onPrepareOptionsMenu(menu)
	}

	private fun updateTitle() {
		setTitle(if (state.modified) "* $title" else title)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item.itemId
		when {
			(id >= 1 && id < fontSizes.size+1) -> {
				fontSizeIndex = id-1
				app.prefs.edit { putInt("text_edit_font_size", fontSizeIndex) }
				applyFontSize()
			}
			(id >= 10 && id < encodings.size+10) -> {
				val enc = encodings[id-10]
				// Only a known, different encoding marks the text modified, so the next save
				// rewrites the file in it.
				if (state.fileInfo.encoding != null && state.fileInfo.encoding != enc) {
					state.fileInfo.encoding = enc
					state.modified = true
					updateTitle()
				}
			}
			else -> when(id) {
				R.id.go_to_top -> editText.setSelection(0)
				R.id.go_to_bottom -> editText.setSelection(editText.text.length)
				R.id.search_next -> searchText()
				R.id.save -> {
					invalidateOptionsMenu()
					save(null)
				}
				R.id.execute -> executeScript()
				R.id.search -> showSearchView()
				// Up runs the same path as back, which may ask whether to save.
				android.R.id.home -> {
					try {
						onBackPressed()
					} catch (e: IllegalStateException) {
						e.printStackTrace()
					}
					return true
				}
			}
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Keeps the Editable itself, not a copy, so large files need not be reread after rotation.
	 */
	override fun onRetainCustomNonConfigurationInstance(): Any {
		val text = editText.text
		return SavedState(text, state, editText.selectionStart, editText.selectionEnd)
	}

	@SuppressLint("MissingSuperCall")
	override fun onSaveInstanceState(outState: Bundle) {
		// State is kept through onRetainCustomNonConfigurationInstance instead.
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
	}

	override fun onDestroy() {
		super.onDestroy()
		task?.cancel()
	}

	/**
	 * Builds file info from the intent data: file or scheme-less URIs use the path tail as the
	 * label, content URIs become an entry when FileContentProvider can resolve one and otherwise
	 * use the display name; any other scheme gives null.
	 */
	private fun fileInfoFromIntent(): FileInfo? {
		val uri = intent?.data ?: return null
		when(uri.scheme) {
			null, "file" -> return FileInfo(afterLastSlash(uri.pathNotNull), uri = uri)

			ContentResolver.SCHEME_CONTENT -> { }

			else -> return null
		}

		val entry = FileContentProvider.getEntryFromUri(contentResolver, uri) as? FileEntry
		return if (entry != null) {
			FileInfo(entry.name, entry)
		} else {
			FileInfo(queryDisplayName(contentResolver, uri), uri = uri)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		app = application as App
		app.setupActivity(this, false)

		if (app.isDarkTheme())
			setTheme(R.style.TextThemeDark)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		// Stored value defaults to index 1 and is capped at the last index in case the size list
		// is shorter.
		fontSizeIndex = app.prefs.getInt("text_edit_font_size", 1)
			.coerceAtMost(fontSizes.lastIndex)
		setContentView(R.layout.text_editor)
		editText = findViewById(R.id.edit)

		editText.background = null

		applyFontSize()
		editText.isEnabled = false
		editText.setText(null)

		// A retained object from a configuration change wins over the intent, so the same
		// EditorState continues.
		state = run {
			val retained = lastCustomNonConfigurationInstance as SavedState?
			if (retained != null)
				retained.state
			else
				EditorState(fileInfoFromIntent() ?: FileInfo(""))
		}

		// Without an entry or URI there is nothing to load; the editor stays empty and disabled.
		if (state.fileInfo.entry == null && state.fileInfo.uri == null)
			return

		title = state.fileInfo.label

		val retained = lastCustomNonConfigurationInstance as SavedState?
		if (retained != null) {
			setEditorText(retained.text)
			editText.setSelection(retained.selectionStart, retained.selectionEnd)
		} else {
			editText.setHint(R.string.TXT_OPENING)
			task = createAsyncTask(
				doInBackground = {
					readText(app, state.fileInfo,
						object: ProgressListener {
							override fun onProgress(p: Int) {}

							override val maxSize = 8_388_608L

							// Throwing here stops readText at its open failure, size check or
							// memory check instead of returning partial text.
							override val isCancelled = task?.isCancelled == true

							override fun onMessage(msg: String) {
								throw(IOException(msg))
							}
						}
					)
				},
				onError = { e ->
					showMessage(e.messageOrClassName, true)
					editText.setGone()
				},
				onPostExecute = { setEditorText(it) },
				onDone = {
					task = null
					editText.setHint(null)
				},
				threadName = "Text load"
			)
		}
		updateTitle()

		if (isShellScript()) {
			// Disable keyboard suggestions and sentence capitalization
			editText.inputType = (editText.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES.inv()
		}
	}

	/**
	 * With unsaved changes, Yes saves and finishes only when the save succeeds, No drops the
	 * changes.
	 */
	override fun onBackPressed() {
		if (state.modified) {
			val dlg = BaseDialog(this, 0, R.string.TXT_Q_SAVE_CHANGES)
			dlg.setPositiveButton(R.string.TXT_YES) { save(this::finish) }
			dlg.setNegativeButton(R.string.TXT_NO) { finish() }
			dlg.show()
		} else
			super.onBackPressed()
	}

	companion object {
		/**
		 * Sizes in sp; their order fixes the font menu ids.
		 */
		private val fontSizes = intArrayOf(12, 14, 16, 18, 20)
		private val encodings = arrayOf("utf-8", "utf-16", "us-ascii")

		/**
		 * Reads the whole file into a StringBuilder on the calling thread, detecting a BOM,
		 * dropping carriage returns before line feeds and storing the encoding used in fileInfo.
		 * Returns null on failure, after reporting through h.
		 */
		fun readText(app: App, fileInfo: FileInfo, h: ProgressListener): CharSequence? {
			var enc = fileInfo.encoding
			if (enc == null) {
				enc = "utf-8"
				fileInfo.encoding = enc
				enc = app.config.defaultCharset
			}
			val fileSize: Long
			val ins: InputStream
			try {
				val entry = fileInfo.entry
				val uri = fileInfo.uri
				ins = when {
					entry != null -> {
						val s = entry.openStream()
						fileSize = entry.size
						s
					}
					uri != null -> {
						val s = app.contentResolver.openInputStream(uri) ?: throw FileNotFoundException()
						fileSize = when (uri.scheme) {
							ContentResolver.SCHEME_CONTENT -> querySize(app.contentResolver, uri)
							// Size is -1 when the URI's scheme gives no way to query it.
							null, "file" -> File(uri.pathNotNull).length()
							else -> null
						} ?: -1L
						s
					}
					else -> throw FileNotFoundException()
				}
				// Sizes above Int range cannot be held in a single buffer, so they are reported
				// before reading.
				if (fileSize > Int.MAX_VALUE)
					h.onMessage("Size too big: $fileSize")
			} catch (e: IOException) {
				h.onMessage("Can't open file: ${fileInfo.label}\n" + e.messageOrClassName)
				return null
			}

			val fileSize2 = fileSize.toInt()
			val ins2 =
				BufferedInputStream(ins).apply { mark(4) } // Enough to detect BOMs
			var size = if (fileSize2 >= 0) fileSize2 else 1
			try {
				if (fileSize2 < 0)
					// With an unknown length, the bytes available right now stand in for the size
					// in the memory check.
					size = ins.available()
				val bom = ByteArray(3)
				val bomLen = ins2.read(bom)
				if (bomLen >= 2) {
					// EF BB BF selects utf-8, FE FF selects utf-16, FF FE selects utf-16le; each
					// also sets fileInfo.bom.
					if (bomLen >= 3 && bom[0] == 0xEF.toByte() && bom[1] == 0xBB.toByte() && bom[2] == 0xBF.toByte()) {
						fileInfo.bom = true
						enc = "utf-8"
					} else if (bom[0] == 0xFE.toByte() && bom[1] == 0xFF.toByte()) {
						fileInfo.bom = true
						enc = "utf-16"
					} else if (bom[0] == 0xFF.toByte() && bom[1] == 0xFE.toByte()) {
						fileInfo.bom = true
						enc = "utf-16le"
					}
				}
				ins2.reset()
			} catch (e: IOException) {
				e.printStackTrace()
			}

			if (size > h.maxSize) {
				h.onMessage(app.getString(R.string.TXT_ERR_NOT_ENOUGH_MEM))
				return null
			}

			val reader = try {
				InputStreamReader(ins2, enc ?: "utf-8")
			} catch (e: UnsupportedEncodingException) {
				// An unsupported charset name falls back to the platform default reader.
				InputStreamReader(ins2)
			}

			// Capacity is the file size in bytes when known, otherwise 65536 chars.
			val text = StringBuilder(if (fileSize2 >= 0) fileSize2 else 0x10000)
			try {
				val buf = CharArray(4096)
				var totalBytesRead = 0
				var n: Int
				while (true) {
					n = reader.read(buf)
					if (n <= 0) break
					totalBytesRead += n

					if (h.isCancelled) return null
					if (size != 0)
						h.onProgress(totalBytesRead * 100 / size)

					var pos = 0
					// Skip byte order marks at the start of the text
					if (text.isEmpty()) {
						// The decoded BOM arrives as U+FEFF; it is skipped at the start only,
						// never inside the text.
						while (n > 0 && buf[pos] == '\uFEFF') {
							pos++
							n--
						}
					}
					val end = n + pos
					while (pos < end) {
						try {
							val c = buf[pos]
							// Line feeds remove a preceding carriage return already in the
							// builder, which also works across 4096-char chunks: "a\r\nb" becomes
							// "a\nb", while a lone "\r" is kept.
							if (c == '\n') {
								val last = text.length - 1
								if (last >= 0 && text[last] == '\r')
									text.deleteCharAt(last)
							}
							text.append(c)
							pos++
						} catch (e: OutOfMemoryError) {
							h.onMessage(app.getString(R.string.TXT_ERR_NOT_ENOUGH_MEM))
							return null
						}
					}
				}
			} catch (e: IOException) {
				e.printStackTrace()
			} finally {
				reader.closeSliently()
			}
			fileInfo.encoding = enc
			return text
		}

		/**
		 * Writes text to a temp file, then copies that file to the destination, so an encoding or
		 * write error never touches the target. Returns true only after the copy succeeds.
		 */
		fun writeText(app: App, text: GetChars, fileInfo: FileInfo, h: MessageListener): Boolean {
			val tmpFile: File
			val ostr: BufferedOutputStream
			try {
				tmpFile = app.getTempFile(fileInfo.label)
				ostr = BufferedOutputStream(FileOutputStream(tmpFile))
			} catch (e: IOException) {
				e.printStackTrace()
				h.onMessage("Can't write file: ${fileInfo.label}\n" + e.messageOrClassName)
				return false
			}
			val writer = try {
				OutputStreamWriter(ostr, fileInfo.encoding ?: Charsets.UTF_8.name())
			} catch (e: UnsupportedEncodingException) {
				h.onMessage("Unsupported encoding: ${fileInfo.encoding}")
				return false
			}
			try {
				val textLen = text.length
				var pos = 0
				val step = 8192
				val buf = CharArray(step)
				// A UTF-8 BOM is written when the file had one or when any char is at or above
				// U+0080; pure ASCII text without an original BOM gets none.
				if (fileInfo.encoding == "utf-8" && (fileInfo.bom || (0..<textLen).any { text[it] >= '\u0080' }))
					writer.write(0xFEFF)

				// Copies the text in 8192-char slices through getChars, so no full String copy of
				// the Editable is made.
				while (pos < textLen) {
					val len = minOf(textLen - pos, step)
					val end = pos + len
					text.getChars(pos, end, buf, 0)
					writer.write(buf, 0, len)
					pos = end
				}
			} catch (e: IOException) {
				e.printStackTrace()
				h.onMessage("Write error: " + e.messageOrClassName)
				writer.closeSliently()
				tmpFile.delete()
				return false
			} finally {
				try {
					writer.close()
				} catch (e: Exception) {
					e.printStackTrace()
					h.onMessage("Write error: " + e.messageOrClassName)
					tmpFile.delete()
					return false
				}
			}
			try {
				val uri = fileInfo.uri
				var entry: ListEntry? = fileInfo.entry
				// A file-scheme URI is wrapped as a local FileEntry so that it goes through the
				// file system's temp-file write.
				if (entry == null && uri != null && uri.isFileScheme) {
					val p = uri.pathNotNull
					entry = FileEntry(LocalFileSystem2.fileSystemFor(p, true)).apply { setPath(p) }
				}
				when {
					entry != null -> entry.resolveFileSystem().writeTempFile(entry, tmpFile, null)
					uri != null -> {
						val out =
							app.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("Can't write to: $uri")
						out.use { dest ->
							FileInputStream(tmpFile).use { it.copyTo(dest) }
						}
					}
					else -> throw FileNotFoundException()
				}
				return true
			} catch (e: IOException) {
				e.printStackTrace()
				h.onMessage("Write error: " + e.messageOrClassName)
				return false
			} finally {
				// The temp file is deleted whether the copy succeeded or failed.
				tmpFile.delete()
			}
		}

		/**
		 * Only s1's chars are lowercased, so s2 must already be lowercase; searchText passes the
		 * query lowercased with the default locale.
		 */
		private fun regionMatchesIgnoreCase(s1: String, o1: Int, s2: String, len: Int): Boolean {
			for (i in 0..<len) {
				val c1 = s1[o1+i].lowercaseChar()
				val c2 = s2[i]
				if (c1 != c2)
					return false
			}
			return true
		}

		/**
		 * The last start tried is lim, the final position where s2 fits. For a text of 6 chars and
		 * a query of 3, positions 0 to 3 are tried; a start past lim returns -1 at once.
		 */
		private fun indexOfIgnoreCase(s1: String, s2: String, start: Int): Int {
			val len2 = s2.length
			val lim = s1.length - len2
			if (start > lim) return -1

			var i = start
			do {
				if (regionMatchesIgnoreCase(s1, i, s2, len2)) return i
			} while (i++ != lim)
			return -1
		}
	}
}
