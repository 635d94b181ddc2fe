package com.elnerel.Xplorf

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.widget.CheckBox
import com.ralrevel.MimeTypes
import com.selrevan.util.findText
import com.selrevan.util.findView
import com.selrevan.util.setGone
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MimeTyped

/**
 * Activity that lets another app pick a file or folder and returns its URI; the request's MIME
 * type, local-only and multiple-selection extras decide what is shown and returned.
 */
open class GetContent : ToolbarBrowser() {
	private var mimeType: String? = null
	private var mainType: String? = null
	private var subType: String? = null
	private var localOnly = false
	private var multiSelection = false
	private var allowMultiple = false
	private var directoryMode = false

	/**
	 * Toggled by the filter checkbox; when false the ContentFilter lets every entry through, even
	 * with a MIME type set.
	 */
	private var filterEnabled = true

	override fun onSelectionChanged(markingChanged: Boolean) {
		super.onSelectionChanged(markingChanged)
		// Confirm is only possible while getSelectedEntries yields a usable selection.
		getConfirmButton().isEnabled = getSelectedEntries() != null
	}

	override fun isBrowsableFs(fs: BaseFileSystem) =
		(!localOnly || fs is LocalFileSystem) && super.isBrowsableFs(fs)

	override fun addBottomBar() {
		val v = layoutInflater.inflate(R.layout.get_content_bar, null)
		val cb = v.findView(R.id.file_type) as CheckBox
		val title = v.findText(R.id.title)
		if (mimeType == null) {
			cb.setGone()
			if (directoryMode) {
				title.setText(R.string.select_folder)
				setTitle(R.string.select_folder)
			}
		} else {
			cb.text = getString(R.string.filter, mimeType)
			cb.setOnCheckedChangeListener { _, isChecked ->
				filterEnabled = isChecked
				val panes = paneManager.panes
				// Collapsing open folders makes their listings load again under the new filter
				// state.
				panes.forEach { it.collapseAllDirs() }
			}
		}
		if (multiSelection || allowMultiple)
			title.setText(R.string.mark_files)

		installBottomBar(v)
	}

	override fun onConfirm() {
		val selection = getSelectedEntries() ?: return
		val intent = Intent()
		var mimeType: String?
		val u = if (directoryMode) {
			mimeType = "x-directory/normal"
			Uri.parse("file://${selection[0].path2}")
		} else {
			var uri0: Uri? = null
			var uri1: ArrayList<Uri>? = null
			val lengths = LongArray(selection.size)
			var cbClipData: ClipData? = null
			mimeType = null
			// first entry goes to intent data, the others are passed as extra or clip items
			selection.forEachIndexed { idx, le ->
				val mt = le as MimeTyped
				val leUri = buildContentUri(le)
				if (uri0 == null) {
					mimeType = mt.mimeType
					uri0 = leUri
				} else {
					if (uri1 == null) uri1 = ArrayList()
					uri1!!.add(leUri)
				}
				lengths[idx] = le.size
			}
			// With more than one entry the rest go into the "multiselection" extra and/or
			// ClipData, per the flags the caller sent.
			if (uri1 != null) {
				if (multiSelection) {
					intent.putExtra("multiselection", uri1)
				}
				if (allowMultiple) {
					// With EXTRA_ALLOW_MULTIPLE every URI, the first included, travels in
					// ClipData, so intent data and type are cleared.
					cbClipData = ClipData.newUri(contentResolver, null, uri0)
					uri0 = null
					mimeType = null
					for (uri in uri1!!) cbClipData.addItem(ClipData.Item(uri))
					intent.clipData = cbClipData
				}
			}
			// Sizes are indexed like the selection, so lengths[0] belongs to the first entry.
			intent.putExtra("file_length", lengths)
			uri0
		}
		intent.setDataAndType(u, mimeType)
		// Without this grant the caller could not open the returned content URIs.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		setResult(RESULT_OK, intent)
		finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		val intent = intent
		if (intent != null) {
			mimeType = intent.type
			when (mimeType) {
				"inode/directory" -> {
					directoryMode = true
					mimeType = null
					intent.action = Intent.ACTION_VIEW
				}
				"x-directory/normal" -> {
					directoryMode = true
					mimeType = null
					intent.action = Intent.ACTION_VIEW
				}
				"*/*" -> mimeType = null
			}
			mainType = mimeType?.let { MimeTypes.INSTANCE.beforeLastSlash(it) }
			// For "image/png" the main type is "image" and subType becomes "png"; a type with no
			// slash leaves subType null.
			if (mainType != null && mainType!!.length < mimeType!!.length)
				subType = mimeType!!.substring(mainType!!.length + 1)
			localOnly = intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false)
			multiSelection = intent.getBooleanExtra("multiselection", false)
			allowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
		}
		// The request fields must be read before super.onCreate, which builds the UI and filter
		// that use them.
		super.onCreate(savedInstanceState)
	}

	override fun onCreateOptionsMenu(menu: Menu) = false

	override fun createFilter(): EntryFilter {
		return if (mimeType != null || localOnly) ContentFilter(app)
			else super.createFilter()
	}

	private inner class ContentFilter(app: App) : EntryFilter(app) {
		override fun accepts(le: ListEntry): Boolean {
			if (!super.accepts(le))
				return false

			if (filterEnabled) {
				if (localOnly && le.fileSystem !is LocalFileSystem)
					return false

				// Entries marked isEnabled2, and every entry when no type is asked for, always
				// pass.
				if (le.isEnabled2 || mimeType == null)
					return true

				if (le !is MimeTyped)
					return false

				val mt = le.mimeType ?: return false
				if (mt == mimeType)
					return true

				val lMainType = MimeTypes.INSTANCE.beforeLastSlash(mt)!!
				if (mainType != "*" && mainType != lMainType)
					return false

				val lSubType = mt.substring(lMainType.length + 1)
				return subType == "*" || subType == lSubType
			}

			return true
		}
	}

	protected open fun getSelectedEntries(): List<ListEntry>? {
		val currentPane = paneManager.activePane
		if (directoryMode) {
			// In directory mode a folder can only be confirmed while browsing a
			// MediaStoreFileSystem.
			return if (currentPane.currentDirectory.fileSystem is MediaStoreFileSystem) listOf(currentPane.currentDirectory)
				else null
		}
		// A single marked entry is always allowed; several only when the caller asked for
		// multiple.
		if (currentPane.markedView.size == 1 || ((allowMultiple || multiSelection) && !currentPane.markedView.isEmpty())) {
			val list = EntryList()
			currentPane.markedView.forEach {
				if (it is MimeTyped)
					list.add(it.asEntry())
			}
			return if (list.size > 0) list else null
		}
		return null
	}

	companion object {
		private fun buildContentUri(entry: ListEntry) = if (Build.VERSION.SDK_INT >= 24)
			entry.resolveFileSystem().getContentUri(entry) else entry.uri
	}

	protected fun setDirectoryMode(b: Boolean) {
		directoryMode = b
	}
}
