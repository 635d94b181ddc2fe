package com.elnerel.Xplorf.ops.delete

import android.view.ViewGroup
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.LevelStyle
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.HierarchyCollectOperation
import com.elnerel.Xplorf.pane.Pane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Shown in the pane under the anchor while the selection is deleted: the hierarchy is collected
 * first (counts shown), then deleted. To the trash, each selected entry is moved there whole;
 * otherwise files go first and each folder after its contents, the counts going down as it
 * proceeds. Deleted entries leave the pane.
 */
class DeleteUtilityEntry(pane: Pane, anchor: LevelItem.Anchor, selection: EntryList, private val useTrash: Boolean) :
	HierarchyCollectOperation(pane, anchor, selection) {

	override val titleRes get() = R.string.TXT_DELETE

	override val viewType get() = VIEW_TYPE

	private var failed = 0

	override suspend fun processHierarchy(entries: EntryList) {
		val deleted = withContext(Dispatchers.IO) {
			val done = ArrayList<ListEntry>()
			for ((i, e) in entries.withIndex()) {
				if (!isActive) break
				// The collected list holds the selected entries in their order.
				val le = selection[i]
				val ok = if (useTrash) delete(le, true) else deleteTree(e)
				if (ok) done += le else failed++
			}
			done
		}
		for (le in deleted) pane.removeEntry(le)
		if (failed > 0) pane.browser.showError(pane.app.getString(R.string.TXT_ERROR) + ": " + failed)
	}

	private fun deleteTree(e: ListEntry): Boolean {
		if (e is BaseFileSystem.HierarchyDirEntry) {
			var ok = true
			e.children2?.forEach { if (!deleteTree(it)) ok = false }
			if (!ok) return false
			return delete(e.sourceDir, false).also {
				stats.dirCount--
				stats.isCollected = true
			}
		}
		return delete(e, false).also {
			stats.fileCount--
			stats.totalSize -= e.size.coerceAtLeast(0)
			stats.isCollected = true
		}
	}

	private fun delete(le: ListEntry, toTrash: Boolean): Boolean = try {
		le.resolveFileSystem().delete2(le, toTrash)
	} catch (e: IOException) {
		false
	}

	private class Holder(dh: LevelStyle, root: ViewGroup, isEmpty: Boolean) : HierarchyCollectOperation.CollectProgressHolder(dh, root, isEmpty)

	companion object {
		private val VIEW_TYPE = LevelItem.registerType(R.layout.le_util_hierarchy_collect, R.drawable.op_delete, ::Holder)
	}
}
