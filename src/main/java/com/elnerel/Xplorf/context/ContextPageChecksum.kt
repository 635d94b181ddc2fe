/*
 * Computes MD5 and SHA1 checksums of the page's file and shows each one as a row with a copy
 * button. The constructor fills one placeholder row per algorithm and, for remote files, adds a
 * row that starts the work on tap; otherwise onStart starts it. compute streams the file through
 * DigestOutputStream, which updates every digest and posts byte counts to a conflated channel. A
 * separate coroutine turns those counts into a progress row, and when the copy ends the rows are
 * replaced by the results or by an error.
 */
package com.elnerel.Xplorf.context

import com.selrevan.util.getDrawableCompat
import com.selrevan.util.messageOrClassName
import com.selrevan.util.toHexString
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.MimeTyped
import java.io.InterruptedIOException
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel

class ContextPageChecksum private constructor(params: PageDescriptor.PageCreateParams) : ContextList(params) {
    /**
     * Computing starts on page start only for a file system that is not remote; otherwise the user must
     * tap the click row.
     */
    private val autoCompute = !file.onBind().isRemote
    /**
     * Number of digest rows, which is also the list index where the click row or progress row
     * sits.
     */
    private val digestCount: Int

    init {
        val icon = app.getDrawableCompat(R.drawable.ctx_checksum)
        digestAlgorithms.forEach {
            items += IconButtonItem(null, it, null, icon)
        }
        digestCount = items.size
        if (!autoCompute) {
            // Tapping removes this row at index digestCount before computing, so the progress row
            // can later take that index.
            items += IconLabelStatusItem(getString(R.string.click_to_compute)) { _, _ ->
                removeAt(digestCount)
                compute()
            }
        }
    }

    private fun compute() {
        // Guards against a second run, for example from both the tap and onStart.
        if (isStarted) return
        // Progress values are kept as size / 16 so that they fit into an Int
        val progressItem = ProgressItem(getString(R.string._TXT_PLEASE_WAIT)).apply {
            (file as? MimeTyped)?.let {
                // A 1,600,000-byte file gives max 100,000; after one 65536-byte chunk the progress
                // is 4096.
                max = (file.size / 16).toInt()
            }
            indeterminate = file is MimeTyped && file.size != -1L
        }

        launchOnce {
            // Conflated, so only the latest byte count waits and the writer never blocks on a slow
            // UI.
            val progressUpdateChannel = Channel<Long>(Channel.CONFLATED)
            val progressJob = launch {
                for (size in progressUpdateChannel) {
                    // Each delay means at most about five progress updates per second.
                    delay(200)
                    // Inserts the progress row only once, when nothing sits at index digestCount
                    // yet.
                    if (digestCount >= items.size && isActive) {
                        addItem(progressItem, digestCount)
                    }
                    progressItem.progress = (size / 16).toInt()
                    adapter.notifyItemChanged(digestCount, 1)
                }
            }
            try {
                val digests = digestAlgorithms.map { MessageDigest.getInstance(it) }

                // copyTo calls write(ByteArray, Int, Int) once per 64 KiB buffer.
                file.resolveFileSystem().openInputStream(file, 4).use { input ->
                    DigestOutputStream(this, digests, progressUpdateChannel).use { out ->
                        input.copyTo(out, 65536)
                    }
                }
                progressUpdateChannel.close()
                // Stopping the progress coroutine first keeps a late update from re-adding the
                // progress row after the list is cleared.
                progressJob.cancel()
                launch {
                    clearItems()
                    // digests was built from digestAlgorithms, so index ndx pairs each digest with
                    // its name.
                    digestAlgorithms.forEachIndexed { ndx, digestName ->
                        val digest = digests[ndx].digest()
                        val hash = digest.toHexString()
                        addItem(
                            IconButtonItem(
                                digestName,
                                hash,
                                null,
                                buttonIconRes = R.drawable.ctx_copy,
                                buttonDescRes = R.string.copy_to_clipboard
                            ) {
                                app.copyToClipboard(hash, "$digestName @ " + file.name2)
                                app.showToast(R.string.copied_to_clipboard)
                            }
                        )
                    }
                }
            } catch (e: Exception) {
                progressUpdateChannel.close()
                progressJob.cancel()
                launch {
                    clearItems()
                    addErrorText(R.string.TXT_ERROR, e.messageOrClassName)
                }
            }
        }
    }

    override fun onStart() {
        if (autoCompute) {
            compute()
        }
    }

    // Feeds all written data into the digests and reports the number of bytes processed so far
    private class DigestOutputStream(
        private val scope: CoroutineScope,
        private val digests: List<MessageDigest>,
        private val progressUpdateChannel: Channel<Long>
    ) : OutputStream() {
        var bytesWritten = 0L
            private set

        /**
         * Only the array overload is implemented.
         */
        override fun write(b: Int) = error("not implemented")

        override fun write(b: ByteArray, ofs: Int, len: Int) {
            // Checking the scope on each chunk lets a cancelled page abort the copy midway.
            if (!scope.isActive) throw InterruptedIOException()
            for (d in digests) {
                d.update(b, ofs, len)
            }
            bytesWritten += len
            // Sending to a conflated channel does not suspend, so this blocking call returns at
            // once.
            runBlocking {
                progressUpdateChannel.send(bytesWritten)
            }
        }
    }

    companion object {
        val descriptor get() = defaultTemplate
        private val defaultTemplate: PageDescriptor = PageDescriptor(
                R.layout.context_page_recycler_view,
                R.drawable.ctx_checksum,
                "SHA\nMD5",
                ::ContextPageChecksum
        )

        /**
         * List order sets the row order and the digest indices used in compute.
         */
        private val digestAlgorithms = listOf(
                "MD5",
                "SHA1"
        )
    }
}
