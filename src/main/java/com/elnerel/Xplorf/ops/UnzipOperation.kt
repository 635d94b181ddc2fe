/*
 * Unpacks an archive entry into the other pane's current folder. One check gates the menu item,
 * canRunOnEntry and runOnEntry; runOnEntry opens the archive as a file system, lists its top level
 * and hands those items to the copy operation.
 */
package com.elnerel.Xplorf.ops

import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.ArchiveFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.copy.CopyOperation
import com.elnerel.Xplorf.ops.copy.CopyOperation2
import com.elnerel.Xplorf.pane.Pane
import com.selrevan.util.messageOrClassName
import java.io.IOException

/**
 * Unpacks the chosen archive: its contents are copied into the other pane's folder by the usual
 * copy operation.
 */
object UnzipOperation : Operation(R.drawable.op_unzip, R.string.unzip, "UnzipOperation") {

	override fun canDisplayContextMenuOnEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry, range: Range?): Boolean {
		// Needs a file that has a parent folder, and an other pane that has a current folder.
		if (le !is FileEntry || le.parent == null || dstPane == null) return false
		val dir = dstPane.currentDirectory ?: return false
		// Not offered while a copy is running.
		if (CopyOperation.isCopyInProgress(browser)) return false
		// A null mime type matches none of archiveTypes, so such files are never offered.
		return dir.fileSystem.isWritable() && le.mimeType in archiveTypes
	}

	private val archiveTypes = setOf("application/zip", "application/x-rar-compressed", "application/x-7z-compressed", "application/x-tar", "application/gzip")

	override fun canRunOnEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry) =
		canDisplayContextMenuOnEntry(browser, srcPane, dstPane, le, null)

	override fun runOnEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry, toOtherPane: Boolean) {
		// The check runs again here, which makes the !! below hold.
		if (!canDisplayContextMenuOnEntry(browser, srcPane, dstPane, le, null)) return
		val dst = dstPane!!.currentDirectory!!
		try {
			// A null from create becomes an IOException carrying the file name, which is shown as
			// the error.
			val fs = ArchiveFileSystem.create(le.parent!!, le.path, le.mimeType!!)
				?: throw IOException(le.name)
			fs.setFileSize(le.size)
			val root = fs.createRootEntry(le.lastModified)
			val items = fs.listChildren(BaseFileSystem.DirListing(root))
			// An empty archive starts no copy.
			if (items.isEmpty()) return
			CopyOperation2.INSTANCE.startCopy(browser, srcPane, dstPane, dst, items, root, false, false, null, null)
		} catch (e: IOException) {
			browser.showError(e.messageOrClassName)
		}
	}
}
