/*
 * A storage context page for a volume entry. It lists the path with a copy-to-clipboard button,
 * the free and total space with a percentage, and the file system name. The constructor casts file
 * to VolumeEntry, so this page is only usable for volume entries.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.FileSystem.ParagonFileSystem
import com.elnerel.Xplorf.entry.VolumeEntry
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.MediaUtils
import java.util.Locale

class ContextPageStorage private constructor(params: PageDescriptor.PageCreateParams) : ContextList(params) {

	init {
		val path = file.path
		items.add(IconButtonItem(getString(R.string.path), path, buttonIconRes = R.drawable.ctx_copy, buttonDescRes = R.string.copy_to_clipboard,
			onButtonClick = { app.copyToClipboard(path) }))

		val e = file as VolumeEntry
		val v = e.volume
		// The space row is skipped when the total is zero or negative, which also avoids dividing
		// by zero below.
		if (v.totalSpace > 0) {
			val free = MediaUtils.formatLongDate(app, v.freeSpace)
			val total = MediaUtils.formatLongDate(app, v.totalSpace)
			// Integer division truncates the percentage: 250 free of 1000 total shows "25%".
			items.add(IconButtonItem(getString(R.string.TXT_FREE), "%s/%s".format(Locale.US, free, total),
				"%d%%".format(Locale.US, v.freeSpace * 100 / v.totalSpace)))
		}

		val fs = e.onBind()
		// A ParagonFileSystem is asked for this volume's own file system name; any other file
		// system reports its typeName.
		val fsName = if (fs is ParagonFileSystem) fs.getVolumeFsName(e) else fs.typeName
		addNameValue("File system", fsName)
	}

	companion object {
		val TEMPLATE = PageDescriptor(R.layout.context_page_recycler_view, R.drawable.ctx_storage, R.string.storage, ::ContextPageStorage)
	}
}
