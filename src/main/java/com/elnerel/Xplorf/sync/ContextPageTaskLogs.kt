/*
 * Lists a sync task's stored logs, one expandable category per log, built from the database by
 * reloadLogs. The list is rebuilt only when the fetched logs differ from the cached copy. Each
 * category's detail rows come from buildLogItems in SyncTaskBase. A long press opens a delete
 * popup, which updates the task's last result when needed and refreshes the affected entries. Logs
 * load on creation and again on every start.
 */
package com.elnerel.Xplorf.sync

import com.ralrevel.PopupMenu
import com.selrevan.util.setErrorColor
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.PageDescriptor
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams

class ContextPageTaskLogs private constructor(cp: PageCreateParams) : SyncTaskBase(cp) {
    private var logs = emptyList<SyncResult>()

    private fun reloadLogs() {
        val res = app.database.getSyncLogs(syncState.id, false).toList()
        // Equal lists skip the clear and rebuild entirely; this depends on SyncResult equality.
        if (logs == res) return
        clearItems()
        res.forEach { log ->
            if (items.isNotEmpty()) addDivider()

            val errors = log.files.count { it.isError }

            // The subtitle prefers the failure text; otherwise it shows the error count. For
            // example, no failure and 3 error files gives errors_n with 3, colored as an error,
            // while zero errors gives no subtitle.
            items.addCategoryItem(
                SyncTaskListEntry.Companion.formatTime(app, log.endTime),
                (log.failure
                    ?: if (errors > 0) app.getString(R.string.errors_n, errors) else null)?.setErrorColor(app),
                onLongClick = { view ->
                    PopupMenu(
                        pane.browser,
                        listOf(PopupMenu.MenuItem2(app, R.drawable.op_delete, R.string.TXT_DELETE, 0)),
                        view
                    ) { _, _, _ ->
                        syncManager.setTaskProgress(syncState.id, log.id)

                        // The task entry (file) is refreshed only when the removed log was the
                        // task's last result; host is refreshed in every case.
                        val last = syncState.getLastResult()
                        if (last?.id == log.id) {
                            // the deleted log was the last one; point to another remaining log
                            syncState.setLastResult(res.firstOrNull { it != log })
                            pane.refreshEntry(file)
                        }
                        pane.refreshEntry(host)

                        true
                    }
                },
                initItems = { buildLogItems(log) }
            )
        }

        // Called once after all items are added rather than per item.
        adapter.notifyDataSetChanged()
        // Cached only after the rebuild, so the next reload compares against what is shown.
        logs = res
    }

    override fun onCreate() {
        reloadLogs()
    }

    override fun onStart() {
        // Reloading on each start picks up logs written while the page was not visible; the
        // equality check keeps this cheap when nothing changed.
        launchOnceMain {
            reloadLogs()
        }
    }

    companion object {
        val pageTemplate = PageDescriptor(
            R.layout.context_page_recycler_view,
            R.drawable.ctx_history,
            R.string.logs,
            ::ContextPageTaskLogs
        )
    }
}
