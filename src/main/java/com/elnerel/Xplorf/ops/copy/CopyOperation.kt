/*
 * Provides the shared copy and move logic that subclasses build on, allowing only one copy or move
 * at a time across the app (tracked by browser.app.copyMoveOperation). The can* checks all funnel
 * into canRunOnSelectionInPane, which rejects work while a copy runs, when a selected item is not
 * nested, when the destination would lie inside a selected directory, or when the destination
 * directory can't take a paste. copyItems repeats the subdirectory check, reporting it as an
 * error, then passes the items to CopyMoveSetupDialog. startCopy then creates the
 * CopyMoveOperation, first building a new zip archive as the destination when reversePanes is set.
 */
package com.elnerel.Xplorf.ops.copy

import com.ralrevel.MimeTypes
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.ArchiveFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.ZipFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.Selectable
import com.elnerel.Xplorf.ops.NamedOperation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.MediaUtils
import java.util.Locale

abstract class CopyOperation protected constructor(nameRes: Int, iconId: Int, className: String) : NamedOperation(nameRes, iconId, className) {
    /**
     * The menu id reuses fallbackPriority, while menuVariantId below is left to each subclass
     * through secondaryId.
     */
    override val menuId: Int = fallbackPriority
    override fun shouldCloseBrowser() = true

    abstract val secondaryId: Int
    override val menuVariantId: Int get() = secondaryId

    protected fun copyItems(browser: Browser, srcPane: Pane, dstPane: Pane, dstDir: DirEntry,
                   items: List<Selectable>,
                   move: Boolean, reversePanes: Boolean, newName: Boolean) {
        // A conflicting directory is reported by its name2 through the cant_copy_dir_to_subdir
        // format string, and nothing is copied.
        val d = findConflictingDir(dstDir, items)
        if (d != null) {
            val s = browser.getString(R.string.cant_copy_dir_to_subdir)
            val msg = String.format(Locale.getDefault(), s, d.name2)
            browser.showError(msg)
            return
        }
        // An empty list passes the conflict check because there is nothing to match, so it has to
        // be stopped here before items[0] is read.
        if (items.isEmpty()) return
        // All items are taken to share the first item's parent; if that parent is null, the copy
        // is silently dropped.
        val srcParent = items[0].asEntry().parent ?: return
        CopyMoveSetupDialog(
            this,
            browser,
            srcPane,
            dstPane,
            dstDir,
            items.toEntries(),
            srcParent,
            fallbackPriority,
            priority,
            move,
            reversePanes,
            newName
        )
    }

    protected fun copyIfIdle(browser: Browser, srcPane: Pane, dstPane: Pane, items: List<Selectable>,
                    move: Boolean, reversePanes: Boolean) {
        // The destination is always the destination pane's current directory, and no rename is
        // offered (newName is false).
        if (isCopyInProgress(browser)) return
        copyItems(browser, srcPane, dstPane, dstPane.currentDirectory ?: return, items, move, reversePanes, false)
    }

    public override fun canDisplayContextMenuOnMarked(
        browser: Browser,
        srcPane: Pane,
        targetPane: Pane?,
        selection: List<Selectable>,
        multipleSel: Range?
    ): Boolean {
        if (targetPane == null) return false
        return canRunOnSelectionInPane(browser, srcPane, targetPane, selection)
    }

    public override fun canRunOnSelection(
        browser: Browser,
        srcPane: Pane,
        dstPane: Pane,
        selection: List<Selectable>
    ): Boolean {
        // The passed selection is not examined; instead, the source pane's current directory is
        // tested as a one-item selection.
        return canRunInDirectory(browser, srcPane, dstPane, srcPane.currentDirectory ?: return false)
    }

    public override fun canDisplayContextMenuOnEntry(
        browser: Browser,
        srcPane: Pane,
        targetPane: Pane?,
        le: ListEntry,
        multipleSel: Range?
    ): Boolean {
        // clearCache sits in finally so the state left by selectSingle is reset even if the check
        // throws; non-Selectable entries give false.
        return targetPane != null && try {
                le is Selectable && canRunOnSelectionInPane(
                    browser,
                    srcPane,
                    targetPane,
                    selectSingle(le)
                )
            } finally {
                clearCache()
            }
    }

    public override fun canRunOnEntry(browser: Browser, srcPane: Pane, targetPane: Pane?, le: ListEntry): Boolean {
        if (targetPane != null && le is Selectable) {
            val result = canRunOnSelectionInPane(
                browser,
                srcPane,
                targetPane,
                selectSingle(le)
            )
            // Same pattern as above: every selectSingle call is followed by clearCache once the
            // result has been read.
            clearCache()
            return result
        }
        return false
    }

    public override fun canRunInDirectory(
        browser: Browser,
        srcPane: Pane,
        dstPane: Pane,
        currentDir: DirEntry
    ): Boolean {
        val result = canRunOnSelectionInPane(browser, srcPane, dstPane, selectSingle(currentDir))
        clearCache()
        return result
    }

    override fun canRunOnSelectionInPane(
        browser: Browser,
        srcPane: Pane,
        dstPane: Pane,
        selection: List<Selectable>
    ): Boolean {
        if (isCopyInProgress(browser)) return false
        for (s in selection)
            // One non-nested item is enough to reject the whole selection.
            if (!s.asEntry().isNested) return false
        val d = dstPane.currentDirectory ?: return false
        return if (findConflictingDir(d, selection) == null) isTargetWritable(dstPane) else false
    }

    fun startCopy(
        browser: Browser, srcPane: Pane, dstPane: Pane,
        dstDir: DirEntry, selection: EntryList, srcParent: DirEntry,
        move: Boolean, reversePanes: Boolean,
        zipName: String?, description: String?
    ) {
        // Throws IllegalStateException if another copy or move is already registered on the app.
        check(browser.app.copyMoveOperation == null) { "Multiple copying tasks" }
        var dd: DirEntry = dstDir
        var zipFileName: String? = zipName

        // When reversePanes is set, the zip goes into dstPane's current directory, not into
        // dstDir. For example, path2 "/sdcard/Docs" with zipName "a.zip" gives the archive path
        // "/sdcard/Docs/a.zip" and the pathPrefix "/sdcard/Docs/".
        if (reversePanes) {
            // create a new zip in the target directory and copy into it
            val d = dstPane.currentDirectory ?: return
            val dirPath = d.path2 + "/"
            val path = dirPath + zipName
            val z: ZipFileSystem
            // Virtual file systems get a ZipRootFolder as the archive's backing entry; other file
            // systems go through ArchiveFileSystem.create, whose result must be a ZipFileSystem or
            // the cast throws.
            if (d.fileSystem.isVirtual) {
                val rf = ZipRootFolder(d, d.fileSystem)
                rf.parent = d
                rf.name = zipName ?: ""
                z = ZipFileSystem(rf, true)
            } else {
                z = ArchiveFileSystem.create(d, path, "application/zip") as ZipFileSystem
            }
            if (description != null) z.setComment(description)
            z.setFileSize(0L)
            val nd = z.createRootEntry(System.currentTimeMillis())
            nd.setMimeType(MimeTypes.INSTANCE.mimeForExtension("zip"))
            nd.pathPrefix = dirPath
            nd.name = zipName ?: ""
            nd.parent = d
            // The parent is marked expandable and expanded so the new zip root can be shown and
            // selected beneath it.
            d.isExpandable = true
            d.isExpanded = true
            dstPane.selectDir(nd)
            dd = nd
            // The zip name has already been used to build the archive, so CopyMoveOperation gets
            // null and copies into the zip root nd.
            zipFileName = null
        }

        CopyMoveOperation(this, browser, srcPane, dstPane, dd, selection, srcParent, move, reversePanes, zipFileName)
    }

    class ZipRootFolder(temp: DirEntry, fileSystem: BaseFileSystem) :
        FileEntry(fileSystem) {
        /**
         * Always reports false; the temp constructor parameter is not used.
         */
        fun applyChanges(open: Boolean): Boolean = false
    }

    companion object {
        fun isCopyInProgress(browser: Browser): Boolean = browser.app.copyMoveOperation != null

        /**
         * Needs both no copy in progress and a current directory whose file system accepts a
         * paste; a missing directory gives false.
         */
        private fun isTargetWritable(pane: Pane) = !isCopyInProgress(pane.browser) && pane.currentDirectory?.let { it.fileSystem.canPaste(it) } == true

        /**
         * Returns the first selected directory for which MediaUtils.isSubPath(its minHeight, the
         * destination's minHeight) holds, or null; entries that aren't directories are skipped.
         */
        private fun findConflictingDir(d: DirEntry, sel: List<Selectable>): ListEntry? {
            val path = d.minHeight

            for (de0 in sel) {
                val de = de0.asEntry()
                if (de is DirEntry) {
                    val dPath = de.minHeight
                    if (MediaUtils.isSubPath(dPath, path)) return de
                }
            }
            return null
        }
    }
}
