/*
 * Shows a directory's details as list rows (its path with a copy-to-clipboard button, its
 * modification time and, for a symbolic link, its target), with a live summary of the folders,
 * files and total size below them. On start, a coroutine on the IO dispatcher walks the directory
 * and fills the shared sizeCounter. The main-thread loop polls that counter every 250 ms until the
 * job ends. The progress views show only while that job runs.
 */
package com.elnerel.Xplorf.context

import android.view.View
import android.widget.TextView
import com.selrevan.util.asCancelStatus
import com.selrevan.util.findView
import com.selrevan.util.findText
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.CopyStats
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.SymbolicLinkFile
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams
import com.elnerel.Xplorf.utils.MediaUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ContextPageDir private constructor(pcp: PageCreateParams) : ContextList(pcp) {
    /**
     * Written by the IO job in onStart and read by the polling loop on the main thread;
     * isCollected marks that fresh counts are waiting to be shown.
     */
    private val sizeCounter = CopyStats()
    private val pageView: View
    private val totalSizeView: TextView

    init {
        (file as DirEntry).apply {
            val path = path2
            items += IconButtonItem(getString(R.string.path), path, buttonIconRes = R.drawable.ctx_copy, buttonDescRes = R.string.copy_to_clipboard) { app.copyToClipboard(path) }
            // A zero timestamp is taken as unknown, so no modification-time row is added for it.
            if (lastModified != 0L)
                addNameValue(R.string.modify_time, FilePropertiesPage.dateFormat.format(lastModified))

            if (this is SymbolicLinkFile)
                addNameValue("Symbolic link", target)
        }
        // Inflated with attachToRoot false and then added by hand, so the count views sit in root
        // next to the list rows.
        pageView = inflater.inflate(R.layout.le_util_hierarchy_collect, root, false).also { root.addView(it) }
        // Cleared so no size shows until the first poll delivers counts.
        totalSizeView = pageView.findText(R.id.total_size).apply { text = null }

        setProgressVisible(false)
    }

    private fun setProgressVisible(visible: Boolean) {
        pageView.findView(R.id.progress_circle).setVisible(visible)
        pageView.findText(R.id.title).setVisible(visible)
    }

    override fun onStart() = launchOnceMain {
        val numDirsView = pageView.findText(R.id.num_dirs)
        val numFilesView = pageView.findText(R.id.num_files)
        setProgressVisible(true)
        val job = launch(Dispatchers.IO) {
            val dir = EntryList(file)
            BaseFileSystem.collectHierarchy(app, dir, coroutineContext.asCancelStatus(), null, sizeCounter)
        }

        // poll collected counts until the background job ends
        do {
            // Sampled before reading the counts, so an update made just before the job ends is
            // still shown on this pass; the loop then exits without another delay.
            val jobFinished = !job.isActive
            if (sizeCounter.isCollected) {
                // Reset before the values are read, so counts that arrive while the views update
                // set the flag again and are picked up on the next pass.
                sizeCounter.isCollected = false
                val dirCount = sizeCounter.dirCount
                val fileCount = sizeCounter.fileCount
                val totalSize = sizeCounter.totalSize
                numDirsView.text = dirCount.toString()
                numFilesView.text = fileCount.toString()

                val sizeAsStr = MediaUtils.formatFileSize(app, totalSize)
                // The size is shown twice, in readable form followed by the exact byte count, e.g.
                // "1.5 MB (1572864 bytes)"; Locale.US keeps the %d digits in ASCII whatever the
                // device language.
                totalSizeView.text = String.format(Locale.US, "%s (%d %s)", sizeAsStr, totalSize, app.getText(R.string.TXT_BYTES))
            }
            if (!jobFinished)
                delay(250)
        } while (!jobFinished)

        setProgressVisible(false)
    }

    companion object {

        private object ContextPageDirFactory : (PageCreateParams) -> ContextPageDir {
            override fun invoke(pcp: PageCreateParams) = ContextPageDir(pcp)
        }

        val template = PageDescriptor(
                R.layout.context_page_recycler_view,
                R.drawable.le_folder, R.string._TXT_DIRECTORY,
                ContextPageDirFactory
        )
    }
}
