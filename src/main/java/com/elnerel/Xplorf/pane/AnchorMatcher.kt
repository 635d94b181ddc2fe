/*
 * Predicate that finds the list entry whose file system is the anchor's exact instance and whose
 * path is equal, then hands it to the item.
 */
package com.elnerel.Xplorf.pane

import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.ListEntry

internal class AnchorMatcher(private val anchor: LevelItem.Anchor, private val item: LevelItem) : (ListEntry) -> Boolean {
	override fun invoke(le: ListEntry): Boolean {
		if (le.fileSystem === anchor.fileSystem && le.path == anchor.path) {
			item.replaceAnchor(le)
			return true
		}
		return false
	}
}
