/*
 * Asks the user for a name and then creates a new item inside a directory, leaving the actual
 * creation to subclasses through createItem. runOnEntry checks canRunOnEntry, which accepts only
 * DirEntry targets, and then opens showNameDialog on that directory. The dialog offers two ways to
 * confirm: the keyboard action first checks the name asynchronously with the file system's
 * isValidName, while the OK button calls createItem directly. Selection-based checks always return
 * false, so this operation works only on a single directory entry or on the current directory.
 */
package com.elnerel.Xplorf.ops.mkdir

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import com.selrevan.util.createAsyncTask
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.Selectable
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.NameFilter

abstract class NewItemOperation protected constructor(nameRes: Int, id: Int, className: String) : Operation(nameRes, id, className) {
    private fun EditText.trimmedText(): String = text.toString().trim()

    override fun runOnEntry(browser: Browser, srcPane: Pane, targetPane: Pane?, le: ListEntry, fromMenu: Boolean) {
        if (!canRunOnEntry(browser, srcPane, targetPane, le)) return

        // This cast can't fail because canRunOnEntry only passes entries that are a DirEntry.
        le as DirEntry
        showNameDialog(browser, srcPane, le)
    }

    protected abstract fun createItem(browser: Browser, fromPane: Pane, dir: DirEntry, name: String)

    protected open fun showNameDialog(browser: Browser, pane: Pane, parent: DirEntry): EditText {
        var op: BaseDialog? = null
        var watcher: NameInputWatcher? = null
        // The dialog and watcher are stored in op and watcher from inside let, so they can be used
        // after the block; that is why the !! accesses below are needed.
        val et = BaseDialog(browser, priority, 0).let { d ->
            d.setTitle(parent.name2 + " / [" + browser.getText(fallbackPriority) + "]")
            op = d
            (d.layoutInflater.inflate(R.layout.op_edit_filename, null) as EditText).apply {
                contentDescription = browser.getString(R.string.TXT_MAKE_DIR)
                setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    // Blocks repeated editor actions while an isValidName check is still running;
                    // the flag is cleared when the check finishes, whatever its result.
                    var in_progress = false
                    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                        if (in_progress) return false
                        in_progress  =  true
                        // The name is read before the async check starts, so text typed during the
                        // check does not change what gets created.
                        val currentName = trimmedText()
                        createAsyncTask(
                            { parent.fileSystem.isValidName(parent, currentName) },
                            onPostExecute = { valid ->
                                in_progress = false
                                if (valid) {
                                    // The item is created and the dialog dismissed only for a
                                    // valid name; an invalid name leaves the dialog open for
                                    // further edits.
                                    createItem(browser, pane, parent, currentName)
                                    d.dismiss()
                                }
                            }
                        )
                        // Returning true consumes the editor action even though the result arrives
                        // later.
                        return true
                    }
                })

                watcher = NameInputWatcher(d, parent).also { addTextChangedListener(it) }
                d.setView(this)
                filters = arrayOf(NameFilter(CharArray(0), 1, null))
                d.setPositiveButton(R.string.ok) {
                    // Unlike the editor action, the OK button passes the trimmed text to
                    // createItem without an isValidName check.
                    createItem(browser, pane, parent, trimmedText())
                }
                d.setNegativeButton(R.string.cancel, null)
            }
        }

        op!!.show()
        et.requestFocus()
        op!!.adjustForKeyboard()
        // Calls the watcher once with empty text so it runs before the user has typed anything.
        watcher!!.onTextChanged("", 0, 0, 0)
        return et
    }

    override fun canRunOnEntry(browser: Browser, srcPane: Pane, targetPane: Pane?, le: ListEntry): Boolean {
        // When there is no target pane, the source pane is used for the display check.
        return le is DirEntry && canDisplayContextMenuOnEntry(browser, targetPane ?: srcPane, targetPane, le, null)
    }

    override fun canRunOnSelection(browser: Browser, srcPane: Pane, dstPane: Pane, selection: List<Selectable>): Boolean = false
    override fun canRunInDirectory(browser: Browser, srcPane: Pane, dstPane: Pane, currentDir: DirEntry) =
        canDisplayContextMenuOnEntry(browser, srcPane, dstPane, currentDir, null)

    override fun canRunOnSelectionInPane(browser: Browser, srcPane: Pane, dstPane: Pane, selection: List<Selectable>): Boolean = false
}
