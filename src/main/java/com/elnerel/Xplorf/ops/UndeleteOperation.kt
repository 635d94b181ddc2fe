/*
 * Offers an undelete action that restores selected local entries from the trash, and it stays
 * hidden while ENABLED is false. The context-menu checks accept only entries that have a parent
 * and lie inside a LocalFileSystem2 volume. runOnSelection shows a confirmation dialog whose
 * button passes the entries to UndeleteTask. The task restores each entry in the background behind
 * a wait dialog and records a result per entry, then drops the restored entries from the pane and
 * collapses its directories.
 */
package com.elnerel.Xplorf.ops

import android.view.View
import com.selrevan.util.Cancelable
import com.selrevan.util.createAsyncTask
import com.selrevan.util.findText
import com.selrevan.util.setGone
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.Selectable
import com.elnerel.Xplorf.pane.Pane

object UndeleteOperation : Operation(R.drawable.op_undelete, R.string.undelete, "UndeleteOperation") {
    private const val ENABLED = false

    /**
     * Returns the constant, so the operation is offered only if ENABLED is true.
     */
    override val isVisible: Boolean
        get() = ENABLED

    override fun canDisplayContextMenuOnMarked(
        browser: Browser,
        srcPane: Pane,
        destPane: Pane?,
        selection: List<Selectable>,
        id: Range?
    ): Boolean {
        // One unsuitable entry hides the item for the whole selection, and an empty selection
        // passes.
        selection.forEach {
            if (!canDisplayContextMenuOnEntry(browser, srcPane, destPane, it.asEntry(), id))
                return false
        }
        return true
    }

    override fun canDisplayContextMenuOnEntry(
        browser: Browser,
        srcPane: Pane,
        destPane: Pane?,
        le: ListEntry,
        id: Range?
    ): Boolean {
        // Entries without a parent are rejected before the file system is resolved.
        if (le.parent == null) return false
        val fs = le.resolveFileSystem()
        return fs is LocalFileSystem2 && fs.isInsideVolume(le)
    }

    override fun runOnSelection(
        browser: Browser,
        srcPane: Pane,
        destPane: Pane?,
        selection: List<Selectable>,
        probablyUnwantedUsed: Boolean
    ) {
        val dlg = BaseDialog(browser, priority, titleRes)
        val vg = dlg.layoutInflater.inflate(R.layout.op_delete_ask, null)
        dlg.setView(vg)

        val bin = browser.getString(R.string.recycle_bin)
        dlg.showHelp(browser, bin, R.drawable.le_folder_bin, "trash")
        // One entry shows its name, and otherwise the count shows, for example "Selected: 3".
        vg.findText(R.id.text).setText(
            if (selection.size == 1) selection.first().asEntry().name2
            else "${browser.getText(R.string.selected)}: ${selection.size}"
        )
        // Reuses the delete prompt layout, so its trash-specific view is hidden here.
        vg.findViewById<View>(R.id.trash_active).setGone()
        dlg.setNeutralButton(R.string.undelete) { startUndelete(browser, srcPane, selection.toEntries()) }
        dlg.setNegativeButton(R.string.cancel, null)
        dlg.show()
    }

    private fun startUndelete(browser: Browser, pane: Pane, selection: EntryList) {
        // Throws IllegalStateException on an empty selection.
        check(selection.isNotEmpty())
        // The instance is not kept, and its property initializers and init block set the task up.
        UndeleteTask(browser, pane, selection)
    }

    private class UndeleteTask(
        browser: Browser,
        private val pane: Pane,
        private var selection: EntryList
    ) : BackgroundTask("Undelete", browser.paneManager) {
        private var finished = false
        private var failed = false
        // Per entry: 0 = restored, 1 = restore failed
        private val results = IntArray(selection.size) { 0 }
        /**
         * Entries are restored in selection order, and a failed restore marks its slot 1 and sets
         * failed.
         */
        private val job: Cancelable = createAsyncTask(
            doInBackground = {
                selection.forEachIndexed { idx, le ->
                    val fs = le.resolveFileSystem() as LocalFileSystem2
                    if (fs.restoreFromTrash(le)) results[idx] = 0
                    else {
                        results[idx] = 1
                        failed = true
                    }
                }
                markFinished()
            },
            onPostExecute = { onFinished(true) },
            onDone = { dismissDialog() },
            threadName = "Undelete",
            onCancelled = { onFinished(false) }
        )

        init {
            onBrowserAttached(browser)
        }

        /**
         * Cancels the base task and also the background job.
         */
        override fun cancel() {
            super.cancel()
            job.cancel()
        }

        override fun execute(browser: Browser) {
            val dlg = BaseDialog(browser, UndeleteOperation.priority, UndeleteOperation.titleRes)
            dlg.setSubtitle2(browser.getText(R.string._TXT_PLEASE_WAIT))
            // Dismissing the wait dialog cancels the whole task.
            dlg.setOnCancelListener { cancel() }
            dlg.show()
            setDialog(dlg)
        }

        override fun onFinished(success: Boolean) {
            // Runs after both completion and cancellation, and this guard lets only the first call
            // act.
            if (finished) return
            finished = true
            selection.forEachIndexed { i, le -> if (results[i] == 0) pane.removeEntry(le) }
            pane.collapseAllDirs()
            // The sibling pane is collapsed only when every restore succeeded.
            if (!failed) pane.siblingPane.collapseAllDirs()
        }
    }

}
