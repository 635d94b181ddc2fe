/*
 * Runs a pane list item through three states: it collects the whole hierarchy under the selected
 * entries, hands that list to the subclass, then shows Done and dismisses itself. The init
 * coroutine runs on MainScope and moves collection to Dispatchers.Default. Collection fills the
 * shared stats while the main coroutine polls them every 250 ms to repaint. The holder reads
 * state, stats and singleSelectedItem to pick the title, spinner and stats panel. A partial wake
 * lock taken at construction is released when work ends or on detach, and detaching also cancels
 * the coroutines.
 */
package com.elnerel.Xplorf.ops

import android.content.Context
import android.os.PowerManager
import android.view.ViewGroup
import com.selrevan.util.asCancelStatus
import com.selrevan.util.findView
import com.selrevan.util.findText
import com.selrevan.util.setGone
import com.selrevan.util.setTextOrHideIfEmpty
import com.selrevan.util.setVisibleNotGone
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.LevelStyle
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.MediaUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Subclasses must supply processHierarchy. Cancelling the MainScope in onDetach ends every
 * coroutine this item started.
 */
abstract class HierarchyCollectOperation(
	pane: Pane,
	anchor: LevelItem.Anchor,
	inSelection: EntryList
) : LevelItem(pane, anchor), CoroutineScope by MainScope() {
	enum class CollectState { Collecting, Working, Done }

	val selection = inSelection

	override val viewType get() = R.layout.le_util_hierarchy_collect

	protected val stats = BaseFileSystem.CopyStats()

	/**
	 * Moves only forward, Collecting to Working to Done, and is set only by the init coroutine and
	 * setDoneAndCloseAfterDelay.
	 */
	var state = CollectState.Collecting; private set

	// The only selected entry, as long as collecting found nothing more under it
	protected val singleSelectedItem get() = selection.singleOrNull()?.takeIf { stats.totalCount <= 1 }

	/**
	 * How long Done stays on screen before dismissal; 0 dismisses at once without a redraw.
	 */
	protected open val waitLimitMillis = 3000
	protected open val showBytes = true

	abstract class CollectProgressHolder(dh: LevelStyle, root: ViewGroup, isEmpty: Boolean)
		: LevelItem.LevelHolder(dh, root, isEmpty) {
		private val progressView = root.findView(R.id.progress_circle)
		private val statsView = root.findView(R.id.hierarchy_stats)
		private val title = root.findText(R.id.title)
		private val dirCount = root.findText(R.id.num_dirs)
		private val fileCount = root.findText(R.id.num_files)
		private val totalSize = root.findText(R.id.total_size)

		/**
		 * Holds the last size string, so repeated updates with the same text skip the TextView
		 * write.
		 */
		private var lastTotalSizeText: String? = null

		private fun setTotalSizeText(s: String?) {
			if (lastTotalSizeText != s) {
				lastTotalSizeText = s
				totalSize.text = s
			}
		}

		override fun bindItem(ue: LevelItem) {
			super.bindItem(ue)
			ue as HierarchyCollectOperation
			// While collecting, a single selection shows its own name until more than one entry is
			// counted, then the generic text; later states show statusText.
			title.setTextOrHideIfEmpty(when (ue.state) {
				CollectState.Collecting -> {
					val selectedItem = ue.singleSelectedItem
					selectedItem?.name2 ?: app.getString(R.string.collecting_files)
				}
				else -> ue.statusText
			})
			progressView.setVisibleNotGone(ue.state != CollectState.Done)
			unbindItem(ue)
		}

		override fun unbindItem(ue: LevelItem) {
			super.unbindItem(ue)
			ue as HierarchyCollectOperation

			// The stats panel is hidden while a lone item's name is shown, needs statsEnabled
			// during Working, and is always gone once Done.
			when (ue.state) {
				CollectState.Collecting -> statsView.setVisibleNotGone(ue.singleSelectedItem == null)
				CollectState.Working -> statsView.setVisibleNotGone(ue.statsEnabled && ue.singleSelectedItem == null)
				CollectState.Done -> statsView.setGone()
			}

			val s = ue.stats
			dirCount.text = s.dirCount.toString()
			fileCount.text = s.fileCount.toString()
			val size = s.totalSize
			var sizeText: String? = MediaUtils.formatLongDate(app, size)
			if (!ue.showBytes) sizeText = sizeText?.let { String.format(Locale.US, "%s (%d %s)", it, size, app.getText(R.string.TXT_BYTES)) }
			setTotalSizeText(sizeText)
		}
	}
	protected open val titleRes = 0
	private var title = "Collecting hierarchy"
		set(value) { field = value }


	override var name: String
		get() { return title }
		set(value) { title = value }

	/**
	 * Not reference counted, so releasing it in both setDoneAndCloseAfterDelay and onDetach needs
	 * no matching acquires; the 10-minute timeout bounds it if neither runs.
	 */
	protected val wakeLock =
		(pane.app.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK,
			"xplore:HierarchyCollect"
		).apply {
			setReferenceCounted(false)
			// A failed acquire is only logged, and the operation carries on without the lock.
			try {
				acquire(10 * 60 * 1000L /*10 minutes*/);
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}

	/**
	 * Null when titleRes is 0.
	 */
	protected open val statusText: CharSequence?
		get() = titleRes.takeIf { it != 0 }?.let { pane.app.getText(it) }

	override fun onDetach() {
		super.onDetach()
		coroutineContext.cancel()
		wakeLock.release()
	}

	/**
	 * Runs on Dispatchers.Default, filling stats as it walks; cancelling the item's scope stops it
	 * through asCancelStatus.
	 */
	protected open fun collectHierarchy(): EntryList =
		BaseFileSystem.collectHierarchy(pane.app, selection, coroutineContext.asCancelStatus(), null, stats)

	protected abstract suspend fun processHierarchy(entries: EntryList)

	protected open val statsEnabled = true

	init {
		launch {
			val items: Deferred<EntryList> = async(Dispatchers.Default) { collectHierarchy() }
			waitForJobAndUpdateUi(items)
			// Runs after the poll loop ends; it rethrows if collection failed or was cancelled.
			val items2 = items.await()
			state = CollectState.Working
			// Redraws after the state change, so the holder switches to the Working title and
			// stats rules.
			showInPane()
			processHierarchy(items2)
			setDoneAndCloseAfterDelay()
		}
	}

	protected open suspend fun setDoneAndCloseAfterDelay() {
		wakeLock.release()
		state = CollectState.Done
		val wait = waitLimitMillis
		if (wait != 0) {
			showInPane()
			delay(wait.toLong())
		}
		dismiss()
	}

	// Refreshes the UI every 250 ms while the job is running
	suspend fun waitForJobAndUpdateUi(job: Job) {
		// If the job finishes at 600 ms, polls run at 250, 500 and 750 ms; the 750 ms pass still
		// repaints before returning, so the final counts are shown.
		var selectedItem = singleSelectedItem
		if (!job.isActive) return
		delay(250)

		while (true) {
			if (stats.isCollected) {
				// Cleared before redrawing, so any change made after this point flags the next
				// poll.
				stats.isCollected = false
				showCustom()
			}
			val s = singleSelectedItem
			// Becomes null once more than one entry is counted, and the title and stats visibility
			// depend on it, hence a full redraw.
			if (selectedItem != s) {
				selectedItem = s
				showInPane()
			}
			if (!job.isActive) return
			delay(250)
		}
	}
}
