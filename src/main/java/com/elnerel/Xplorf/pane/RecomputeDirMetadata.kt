/*
 * Launches a coroutine that asks the directory's file system for its size. When that is nonzero
 * and new, it stores it and, for read-only entries, restores or rebuilds saved metadata before
 * notifying the pane.
 */
package com.elnerel.Xplorf.pane

import com.elnerel.Xplorf.entry.DirEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

/** Recomputes the directory's value from its file system and refreshes its stored metadata. */
internal fun CoroutineScope.recomputeDirMetadata(pane: Pane, h: DirEntry) {
	launch {
		val realLen = try {
			h.resolveFileSystem().getFileSize(h)
		} catch (e: IOException) {
			// A failed read counts as 0, which the check below treats as unknown, leaving the
			// entry unchanged.
			e.printStackTrace().let { 0L }
		}
		if (realLen != 0L && realLen != h.length) {
			h.setLength(realLen)
			if (h.isReadOnly) {
				// Saved JSON takes priority; only without it are properties recomputed and saved.
				val rd = pane.app.settingsDb.loadJson(h)
				if (rd != null)
					h.fromJson(rd)
				else {
					h.updateProperties()
					pane.app.settingsDb.saveFileMetadata(h)
				}
				// notifyEntry runs on Dispatchers.Main.
				launch(Dispatchers.Main) { pane.notifyEntry(h, Pane.UpdateReason.Metadata) }
			}
		}
	}
}
