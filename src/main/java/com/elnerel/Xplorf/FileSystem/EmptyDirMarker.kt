/*
 * Walks zip directories recursively and marks each empty ZipDirEntry as not expandable; other
 * entries are ignored.
 */
package com.elnerel.Xplorf.FileSystem

import com.elnerel.Xplorf.entry.EntryList

internal object EmptyDirMarker : (EntryList) -> Unit {
	override fun invoke(dirs: EntryList) {
		for (d in dirs) {
			when (d) {
				is ZipFileSystem.ZipDirEntry -> {
					if (d.entries.isEmpty())
						d.isExpandable = false
					else
						invoke(d.entries)
				}
			}
		}
	}
}
