/*
 * Shared base for sync task context pages, exposing the sync manager, the task's state and a
 * builder that turns one SyncResult into detail rows. buildLogItems first adds a share button that
 * sends the log text as plain text. It then adds summary rows for checked folders, checked files,
 * copied size and, when present, the sync mode. Last come one row per file result, with error
 * results first. ContextPageTaskLogs passes this builder as the initItems of each log category.
 */
package com.elnerel.Xplorf.sync

import android.content.Intent
import com.selrevan.util.setErrorColor
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.ContextList
import com.elnerel.Xplorf.context.ContextList.ContextItem
import com.elnerel.Xplorf.context.ContextList.IconButtonItem
import com.elnerel.Xplorf.context.ContextList.NameValueItem
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams
import com.elnerel.Xplorf.utils.MediaUtils

/**
 * Base for sync task context pages; expects the page's file to be a SyncTaskListEntry, otherwise
 * the cast in taskEntry throws.
 */
abstract class SyncTaskBase(cp: PageCreateParams) : ContextList(cp) {
    protected val syncManager = app.fileSyncManager
    /**
     * Initialized during construction through taskEntry, so file must already be a
     * SyncTaskListEntry when the subclass is created.
     */
    protected val syncState = taskEntry.syncTask
    protected val taskEntry get() = file as SyncTaskListEntry

    protected fun buildLogItems(log: SyncResult): List<ContextItem> {
        val items = mutableListOf<ContextItem>()

        items += IconButtonItem(
            null,
            getString(R.string.share),
            buttonIconRes = R.drawable.op_share,
            onButtonClick = {
                val intent = Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_TEXT, log.text.toString())
                    .setType("text/plain")
                pane.browser.startActivity(intent)
            })

        val fileResults = log.files
        run {
            val folders = fileResults.count { it.isDir }
            val files = fileResults.size - folders
            // The folder row adds one to the directory results. For example, 2 directory results
            // and 5 others show 3 folders and 5 files.
            items += NameValueItem(
                getString(R.string.checked_folders),
                (folders + 1).toString()
            )
            items += NameValueItem(
                getString(R.string.checked_files),
                files.toString()
            )
        }
        items += NameValueItem(
            getString(R.string.copied_size),
            MediaUtils.formatSize(app, log.copySize)
        )
        // The mode row is added only when the log carries a sync mode.
        log.syncMode?.let { mode ->
            items += NameValueItem(
                name = getString(R.string.mode),
                value = mode.name
            )
        }

        // adds one row per file result; error rows get error coloring
        fun addItems(results: List<SyncResult.FileResult>, error: Boolean) {
            results.forEach { f ->
                var msg: CharSequence = f.status.name
                var msg2: CharSequence? = f.message
                // Both the status name and the optional message get error coloring; a null message
                // stays null.
                if (error) {
                    msg = msg.setErrorColor(app)
                    msg2 = msg2?.setErrorColor(app)
                }
                items += IconButtonItem(f.file, msg, msg2, showColon = false)
            }
        }

        // The two filters are complementary, so each file result appears exactly once, errors
        // before the rest.
        addItems(
            fileResults.filter { it.isError },
            true
        )
        addItems(
            fileResults.filter { !it.isError },
            false
        )

        return items
    }
}
