package com.elnerel.Xplorf.entry

import android.view.ViewGroup
import android.widget.TextView
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.MediaUtils

/**
 * A folder row for a storage volume or a server: it may show the free and total space of the
 * volume besides the name.
 */
abstract class ListItems(fs: BaseFileSystem, time: Long) : DirEntry(fs, time) {

	fun setIcon(res: Int): Unit = setIconRes(res)

	protected open fun getFreeSpace(): Long = -1

	protected open fun getTotalSpace(): Long = -1

	open fun getVolumePath(): String = path

	open fun hasPermission(): Boolean = true

	/** Holder of such rows: binder fills the date and size line, detailsLoader fetches what is missing. */
	open class ListItemHolder(dh: LevelStyle, root: ViewGroup, inGrid: Boolean) : DirEntry.EntryHolder(dh, root, inGrid) {
		val binder = Binder(this)

		var detailsLoader: DetailsLoader = DetailsLoader()

		class Binder(private val h: ListItemHolder) {
			fun bind(app: App, time: Long, length: Long) {
				h.fileTimeView?.text = if (time > 0) MediaUtils.formatDateTime(app, time) else null
				h.fileSizeView?.text = if (length >= 0) MediaUtils.formatFileSize(app, length) else null
			}
		}

		/** Loads details of the row that were not known when it was listed; none by default. */
		open class DetailsLoader {
			open fun loadMissingDetails() {
			}
		}
	}
}
