/*
 * Renames pane entries, either one entry through a text dialog or several through a selection page
 * with a multi-rename context page. A favorite root entry is only relabeled in the pane's shared
 * paths and saved. Any other entry goes through its file system's rename, whose callback passes
 * the resulting entry to applyRenameEntry. That method then updates in-memory state that depends
 * on the old path: child prefixes, the current directory, favorite and hidden path keys, the
 * sibling pane, the disk map and the media queue.
 */
package com.elnerel.Xplorf.ops

import android.content.Context
import android.widget.EditText
import com.selrevan.util.beforeLastDot
import com.selrevan.util.afterLastSlash
import com.selrevan.util.find
import com.selrevan.util.findView
import com.selrevan.util.fileExtension
import com.selrevan.util.setInvisible
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.HiddenFiles
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.context.ContextPageMultiRename
import com.elnerel.Xplorf.context.SelectionPage
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MimeTyped
import com.elnerel.Xplorf.entry.Selectable
import com.elnerel.Xplorf.entry.ArchiveListEntry
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.MediaUtils
import com.elnerel.Xplorf.utils.NameFilter

object RenameOperation : PaneOperation(
    R.drawable.op_rename,
    R.string.TXT_RENAME,
    "RenameOperation",
    0
) {
    override fun runOnEntry(
        browser: Browser,
        srcPane: Pane,
        pane: Pane?,
        le: ListEntry,
        alt: Boolean
    ) {
        // Stops silently when the entry can be neither relabeled as a favorite nor renamed by its
        // file system.
        if (!canDisplayContextMenuOnEntry(browser, srcPane, pane, le)) return
        val isFavorite = isFavorite(srcPane, le)
        // For a favorite, the dialog suggests only the text after the last slash of its display
        // name; an empty confirmed name is ignored, so nothing changes.
        showRenameDialog(
            browser,
            le,
            if (isFavorite) afterLastSlash(le.displayName) else le.displayName,
            isFavorite
        ) { name ->
            if (name.isNotEmpty()) applyName(browser, srcPane, le, name)
        }
    }

    override fun runOnSelection(
        browser: Browser,
        srcPane: Pane,
        dstPane: Pane?,
        selection: List<Selectable>,
        alt: Boolean
    ) {
        // A single entry without alt uses the dialog, while alt or several entries lead to the
        // multi-rename page.
        if (selection.size == 1 && !alt)
            runOnEntry(browser, srcPane, dstPane, selection[0].asEntry(), alt)
        else if (selection.isNotEmpty()) {
            val entries = selection.toEntries()
            // When applyToSelection returns true, no selection page is inserted.
            if (applyToSelection(srcPane, entries)) return
            srcPane.insertSelectedEntry(entries, true) { ai ->
                SelectionPage(srcPane, ai, entries, listOf(ContextPageMultiRename.pageFactory()))
            }
        }
    }

    /**
     * A parentless favorite is always allowed because only its label changes; otherwise the
     * entry's file system decides.
     */
    override fun canDisplayContextMenuOnEntry(
        browser: Browser,
        srcPane: Pane,
        pane: Pane?,
        le: ListEntry,
        range: Operation.Range?
    ): Boolean = if (le.parent == null && isFavorite(srcPane, le))
        true
    else le.resolveFileSystem().canRename(le)

    override fun canDisplayContextMenuOnMarked(
        browser: Browser,
        srcPane: Pane,
        pane: Pane?,
        selection: List<Selectable>,
        range: Operation.Range?
    ): Boolean = selection.run {
        // Only the first entry is checked against the file system; with more than one entry, a
        // single favorite anywhere in the selection rules out the whole set.
        isNotEmpty() && canDisplayContextMenuOnEntry(browser, srcPane, pane, selection[0].asEntry(), range) &&
                if (size == 1) true else all { e -> !isFavorite(srcPane, e.asEntry()) }
    }

    override fun canRunOnSelection(
        browser: Browser,
        srcPane: Pane,
        dstPane: Pane,
        selection: List<Selectable>
    ): Boolean = canDisplayContextMenuOnMarked(browser, srcPane, dstPane, selection)

    override fun canRunOnSelectionInPane(
        browser: Browser,
        srcPane: Pane,
        dstPane: Pane,
        selection: List<Selectable>
    ): Boolean = canDisplayContextMenuOnMarked(browser, srcPane, dstPane, selection, null)

    override fun canRunInDirectory(
        browser: Browser,
        srcPane: Pane,
        dstPane: Pane,
        currentDir: DirEntry
    ): Boolean = canDisplayContextMenuOnEntry(browser, srcPane, dstPane, currentDir)

    /**
     * A favorite must have no parent, be listed in shared paths and not be an archive entry; an
     * archive listed as a favorite is still renamed through its file system.
     */
    private fun isFavorite(pane: Pane, e: ListEntry): Boolean = e.parent == null &&
            pane.sharedPaths.isFavoriteEntry(e) && e !is ArchiveListEntry

    private fun applyName(
        browser: Browser,
        pane: Pane,
        e: ListEntry,
        newName: String
    ) {
        if (isFavorite(pane, e)) {
            // An empty name becomes a null label.
            val displayName = newName.ifEmpty { null }
            pane.sharedPaths.let {
                val path = e.path
                // Removing and then putting the path stores it with the new label; the map is
                // saved under this pane's id before the entry's label and row are updated.
                it.remove(path)
                it.put(path, displayName)
                it.save(pane.app, pane.paneId)
                (e as Pane.Companion.FavoriteDirEntry).label = displayName
                pane.notifyEntry(e, null)
            }
            return
        }
        val oldName = e.name
        // The comparison is case sensitive, so "a.txt" to "A.txt" still calls the file system.
        if (newName == oldName) return
        // The callback gets either the new entry, or null with an optional error text that is
        // appended after the name.
        e.resolveFileSystem().rename(e, newName, pane) { ne, err ->
            if (ne != null)
                applyRenameEntry(pane, e, ne, oldName, newName)
            else browser.showError(browser.getString(R.string.TXT_ERR_CANT_RENAME) + " " + newName + if (err != null) "\n$err" else "")
        }
    }

    private fun applyRenameEntry(
        pane: Pane,
        entry: ListEntry,
        newEntry: ListEntry,
        oldName: String,
        newName: String
    ) {
        // The old path is built from the parent and the old name before entry.name is overwritten;
        // an entry without a parent stops here with no in-memory update.
        val oldPath = entry.parent?.childPath(oldName) ?: return
        if (entry.name != newName) {
            entry.name = newName
        }
        // entry.path now reflects the new name, e.g. "/sd/a" renamed to "b" gives "/sd/b".
        val newPath = entry.path
        val isDir = entry is DirEntry
        if (isDir) {
            // When rename returned a different object, a new DirEntry takes over the expanded
            // state; otherwise the old directory is collapsed, and if it was open the pane moves
            // to its parent.
            if (entry != newEntry) {
                if (newEntry is DirEntry)
                    newEntry.isExpanded = (entry as DirEntry).isExpanded
                else {
                    (entry as DirEntry).collapse(pane)
                    if (entry === pane.currentDir) entry.parent?.let { pane.goToDir(it) }
                }

            }
            // Expanded children follow the entry in pane.entries at greater depth, so the loop
            // stops at the first row at the same or lower depth; only prefixes exactly equal to
            // "oldPath/" are rewritten, e.g. "/sd/a/" becomes "/sd/b/".
            val oldPathPrefix = "$oldPath/"
            pane.entries.run {
                val sz = size
                val startPos = indexOf(entry) + 1
                for (i in startPos until sz) {
                    val e = this[i]
                    if (e.depth <= entry.depth) break
                    if (oldPathPrefix == e.pathPrefix) e.pathPrefix = "$newPath/"
                }
            }
        }
        // A replaced typed entry is swapped in the pane, while the same file entry recomputes its
        // MIME type because its extension may have changed.
        if (entry is MimeTyped) {
            if (entry != newEntry) {
                pane.replaceEntry(entry, newEntry)
            } else if (entry is FileEntry)
                entry.resolveMimeType()
        }
        if (entry === pane.currentDir) {
            if (newEntry is DirEntry)
                pane.currentDir = newEntry
            else
                pane.selectDir(pane.currentDir)
        }
        var needSaveFav = false
        // Each favorite key that MediaUtils.isSubPath matches against the old path keeps its value
        // under the new root, e.g. a matching "/sd/a/x" becomes "/sd/b/x".
        pane.sharedPaths.run {
            var itr = keys.iterator()
            while (itr.hasNext()) {
                val k = itr.next()
                if (MediaUtils.isSubPath(oldPath, k)) {
                    val v = this[k]
                    remove(k)
                    val nk = entry.path + k.substring(oldPath.length)
                    // A visible row with the old key that FavoriteToggleOperation can toggle also
                    // gets the new path.
                    val eI = pane.entries.indexOfFirst { e -> e.path == k && FavoriteToggleOperation.INSTANCE.canToggleFavorite(e) }
                    if (eI != -1) pane.entries[eI].setPath(nk)
                    put(nk, v)
                    // keys changed, start over
                    itr = keys.iterator()
                    needSaveFav = true
                }
            }
        }
        // Favorites are saved once, after all keys are moved.
        if (needSaveFav)
            pane.sharedPaths.save(pane.app, pane.paneId)
        val app = pane.app
        var needSaveHidden = false
        // Hidden paths are moved the same way, by unhiding the old key and hiding the new one, and
        // the set is saved once at the end.
        var itr = HiddenFiles.INSTANCE.hiddenFiles.iterator()
        while (itr.hasNext()) {
            val k = itr.next()
            if (MediaUtils.isSubPath(oldPath, k)) {
                val nk = entry.path + k.substring(oldPath.length)
                HiddenFiles.INSTANCE.unhidePath(app, k, false)
                HiddenFiles.INSTANCE.hidePath(app, nk, false)
                // hidden set changed, start over
                itr = HiddenFiles.INSTANCE.hiddenFiles.iterator()
                needSaveHidden = true
            }
        }
        if (needSaveHidden) HiddenFiles.INSTANCE.saveHiddenFiles(app)
        // The same object is redrawn here; a replaced entry was already swapped in above.
        if (entry == newEntry) pane.refreshEntry(entry)
        // The parent directory is re-expanded in the sibling pane and resynced in the disk map so
        // both show the new name.
        val dir = entry.parent ?: if (isDir) entry as DirEntry else null
        dir?.let {
            pane.siblingPane.expandPath(it.path)
            pane.diskMap.resync(it)
        }
        app.mediaHelper.queuePath(newPath)
        pane.browser.updateUi(false)
    }

    /**
     * Shows the name dialog; when the entry has a parent, a NameInputWatcher checks typed names
     * against that directory, and OK passes the normalized text to nameConfirmed.
     */
    fun showRenameDialog(
        ctx: Context,
        le: ListEntry,
        suggestName: String,
        isFav: Boolean = false,
        nameConfirmed: (String) -> Unit
    ) {
        val parent = le.parent
        val oldName = le.displayName

        BaseDialog(
            ctx,
            if (isFav) R.drawable.op_favorite_add else R.drawable.op_rename,
            R.string.TXT_RENAME
        ).apply {
            setSubtitle2("${oldName} → [?]")
            val root = layoutInflater.inflate(R.layout.op_rename, null)
            setView(root)
            val text = root.find<EditText>(R.id.edit)

            val existsView = root.findView(R.id.file_already_exists).apply { setInvisible() }
            submitOnEnter(text)

            if (parent != null)
                text.addTextChangedListener(object : NameInputWatcher(this, parent) {
                    // Starting from the suggestion keeps the "already exists" note hidden for the
                    // untouched initial text; after the first edit, lastName is cleared for good.
                    private var lastName: String? = suggestName
                    override fun updatePositiveButton(name: String, isValid: Boolean) {
                        super.updatePositiveButton(name, isValid)
                        existsView.setVisible(!isValid && name.isNotEmpty() && name != lastName)
                        if (lastName != name) lastName = null
                    }

                    override fun validateName(name: String) {
                        val cooked = normalizeName(name, le.isSelectable)
                        // A case-only change of the old name skips the directory check; OK is
                        // enabled only if the case actually differs, e.g. "a.txt" to "A.txt", and
                        // disabled for the unchanged name.
                        if (oldName.equals(cooked, true))
                            updatePositiveButton(cooked, oldName != cooked)
                        else
                            super.validateName(cooked)
                    }
                })
            text.filters = arrayOf(NameFilter(CharArray(0), 1, null))
            setPositiveButton(R.string.ok) {
                nameConfirmed(normalizeName(text.text.toString(), le.isEnabled2))
            }
            setNegativeButton(R.string.cancel, null)
            show()
            text.run {
                setText(suggestName)
                val textLen = this.text.length
                var selEnd = textLen
                // For typed entries whose text the filter left intact, the selection stops before
                // the last dot, e.g. "photo.jpg" selects "photo"; without a dot, everything is
                // selected.
                if (textLen == suggestName.length && le is MimeTyped) {
                    selEnd = suggestName.lastIndexOf('.')
                    if (selEnd == -1) selEnd = suggestName.length
                }
                setSelection(0, selEnd)
                requestFocus()
            }
            adjustForKeyboard()
        }
    }

    /**
     * Trims the whole name; when enabled is false and an extension exists, it also trims both
     * sides of the last dot, e.g. " a .txt" becomes "a.txt" if fileExtension yields "txt".
     */
    fun normalizeName(name: String, enabled: Boolean): String {
        var ret = name.trim()
        if (!enabled) {
            fileExtension(name)?.let {
                ret = "${beforeLastDot(name).trim()}.${it.trim()}"
            }
        }
        return ret
    }
}
