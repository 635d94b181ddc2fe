/*
 * A context page that summarizes the current selection. It shows the selected count, then inflates
 * a layout with directory, file and total-size fields. On start it runs
 * BaseFileSystem.collectHierarchy on the Default dispatcher, sharing one CopyStats object with it.
 * The main coroutine polls that object every 250 ms and refreshes the fields whenever isCollected
 * is set. It hides the progress indicator once the collector has finished.
 */
package com.elnerel.Xplorf.context

import android.view.View
import android.widget.TextView
import com.selrevan.util.asCancelStatus
import com.selrevan.util.findView
import com.selrevan.util.findText
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.MediaUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class ContextPageSelection private constructor(params: PageDescriptor.PageCreateParams) : ContextList(params) {
	private val items2: EntryList = params.selection!!
	private val stats = BaseFileSystem.CopyStats()

	private val pageView: View

	private val totalSizeView: TextView

	init {
		addNameValue(R.string.selected, items2.size.toString())

		pageView = inflater.inflate(R.layout.le_util_hierarchy_collect, root, false)
		root.addView(pageView)
		totalSizeView = pageView.findText(R.id.total_size)
		// The total stays blank until the collector reports its first stats.
		totalSizeView.text = null
		setProgressVisible(false)
	}

	private fun setProgressVisible(visible: Boolean) {
		pageView.findView(R.id.progress_circle).setVisible(visible)
		pageView.findText(R.id.title).setVisible(visible)
	}

	override fun onStart() = launchOnceMain {
		val numDirs = pageView.findText(R.id.num_dirs)
		val numFiles = pageView.findText(R.id.num_files)

		setProgressVisible(true)
		val lister = async(coroutineContext + Dispatchers.Default) {
			BaseFileSystem.collectHierarchy(app, items2, coroutineContext.asCancelStatus(), null, stats)
		}
		do {
			// The flag is read before the stats are checked, so after the collector ends there is
			// one more pass that shows its final counts before the loop exits.
			val lastRun = !lister.isActive
			if (stats.isCollected) {
				// The flag is cleared before the fields are read, so a later set by the collector
				// causes another refresh.
				stats.isCollected = false
				numDirs.text = stats.dirCount.toString()
				numFiles.text = stats.fileCount.toString()

				stats.totalSize.let { v ->
					val tmp = MediaUtils.formatLongDate(app, v)
					// A total of 2048 bytes shows as the formatted value followed by "(2048 " and
					// the TXT_BYTES text. Locale.US keeps the digits ASCII.
					totalSizeView.text =
						"%s (%d %s)".format(Locale.US, tmp, v, app.getText(R.string.TXT_BYTES))
				}
			}
			if (!lastRun) delay(250)
		} while (!lastRun)
		setProgressVisible(false)
	}

	companion object {
		/** Template describing this page */
		val TEMPLATE = PageDescriptor(R.layout.context_page_recycler_view, R.drawable.check_marker_v,
			R.string.selected, ::ContextPageSelection)
	}
}
