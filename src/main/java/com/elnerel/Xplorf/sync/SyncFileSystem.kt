/*
 * Shows the app's file-sync tasks as a browsable pseudo-directory. Listing the root entry adds one
 * entry per task held by the app's sync manager, and sometimes an add-task action after them.
 * Clicking that action opens a one-item popup menu, and choosing the item opens a name dialog.
 * Confirming the dialog builds a task, marks the task entries already in the pane and passes the
 * new task to the sync manager. No new task can start while any existing task lacks an id.
 */
package com.elnerel.Xplorf.sync

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.selrevan.util.afterTextChanged
import com.ralrevel.PopupMenu
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.DummyFileSystem
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.pane.Pane

class SyncFileSystem(app: App) : DummyFileSystem(app) {
    override val typeName: String = "File sync"
    private val syncManager = app.fileSyncManager

    /**
     * The entry returned here is what listDirectory later matches by type to produce the task
     * list.
     */
    fun newRootItem(): DirEntry = SyncRootItem()

    override fun listDirectory(lister: BaseFileSystem.DirListing) {
        when (val dir = lister.parentDir) {
            is SyncRootItem -> {
                dir.resetText()
                syncManager.syncTasks.forEach { task ->
                    lister.addEntry(SyncTaskListEntry(this, task))
                }
                // The add action appears only while there are fewer than five tasks and every task
                // has an id. For example, four saved tasks show it, five hide it, and three tasks
                // with one unsaved also hide it.
                if (syncManager.syncTasks.count() < 5 && syncManager.syncTasks.all { it.hasId() }) {
                    lister.addEntry(AddTaskItem())
                }
            }
        }
    }

    private inner class SyncRootItem : MessageEntry(this@SyncFileSystem) {
        init {
            setIconRes(R.drawable.le_file_sync)
        }

        override val displayName: String
            get() = this@SyncFileSystem.app.getString(R.string.file_sync)
    }

    private inner class AddTaskItem : ActionEntry(this@SyncFileSystem, R.drawable.le_add, app.getString(R.string.add_task)) {
        override fun onClick(pane: Pane, anchorView: View?) {
            // Without a view to anchor the popup, the click does nothing.
            anchorView ?: return

            val items = listOf(
                PopupMenu.MenuItem2(pane.browser, R.drawable.le_add, R.string.add_task, R.string.add_task),
            )

            PopupMenu(pane.browser, items, anchorView) { _, item, _ ->
                when (item.order) {
                    R.string.add_task -> showAddTaskDialog(pane)
                }
                // The click counts as handled whatever item was chosen.
                true
            }
        }
    }

    private fun showAddTaskDialog(pane: Pane) {
        // This check is repeated here because the dialog can be opened while an unsaved task is
        // still listed.
        if (!syncManager.syncTasks.all { it.hasId() }) {
            pane.browser.showToast("Finish editing of unsaved task")
            return
        }
        BaseDialog(pane.browser, 0, 0).apply {
            setTitle(R.string.add_task)
            val view = layoutInflater.inflate(R.layout.ask_text, null)

            val editText = view.findViewById<EditText>(R.id.edit)
            editText.setHint(R.string.name)

            setView(view)

            setPositiveButton(R.string.ok) {
                // The new task starts with id -1 and the first declared sync mode, and the sync
                // manager is left to store it.
                val task = FileSyncTask(-1)
                task.name = editText.text.toString().trim()
                task.mode = FileSyncTask.SyncMode.values().first()

                // Every task entry currently shown in the pane is marked before the task is added.
                pane.entries.filterIsInstance<SyncTaskListEntry>().forEach {
                    pane.setMarked(it)
                }

                syncManager.addTask(task)
            }
            setNegativeButton(R.string.cancel, null)

            show()
            // The listener is added after show() so that getButton can find the dialog's positive
            // button.
            editText.afterTextChanged { s ->
                getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = s.isNotEmpty()
            }
            // Setting the text runs the listener once, so OK stays disabled until a name is typed.
            editText.setText("")
            adjustForKeyboard()
        }
    }
}
