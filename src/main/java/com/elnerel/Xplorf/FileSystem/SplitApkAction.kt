/*
 * A list action that installs several APK parts together as one split APK. Each part is wrapped in
 * an ApkPartSource and handed to the install operation.
 */
package com.elnerel.Xplorf.FileSystem

import android.view.View
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.ApkInstallOperation
import com.elnerel.Xplorf.pane.Pane

class SplitApkAction internal constructor(
	private val parts: List<ListEntry>,
	fs: BaseFileSystem, order: Int, name: String,
	zip: ZipFileSystem, lister: BaseFileSystem.DirListing,
	parentDir: EntryList, private val target: DirEntry
) : ActionEntry(fs, order, name) {

	init {
		// The label passed to the constructor is replaced, so three parts show as "Split APK 3x".
		this.name = "Split APK ${parts.size}x"
	}

	override val sortIndex = 100
	override fun onClick(pane: Pane, view: View?) {
		ApkInstallOperation.INSTANCE.installFrom(target, pane, parts.map { ApkPartSource(it) })
	}
}
