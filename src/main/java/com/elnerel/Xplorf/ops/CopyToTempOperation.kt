/*
 * Base for background tasks that copy one input stream to one output stream while showing a
 * progress dialog and holding a partial wake lock. Subclasses supply openInput, openOutput and
 * onCopySucceeded. The worker copies in 64 KiB blocks and then calls prepare. It returns null on
 * success or an error message, and onPostExecute acts on that result. execute shows the dialog and
 * cancel stops the worker and the progress listener. The worker is started from init when
 * startImmediately is set, and otherwise by code that can reach worker.
 */
package com.elnerel.Xplorf.ops

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
import com.selrevan.util.createAsyncTask
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.PaneManager
import com.elnerel.Xplorf.ProgressDialog
import com.elnerel.Xplorf.R
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

abstract class CopyToTempOperation(state: PaneManager, private val maxProgress: Long, startImmediately: Boolean = false)
    : BackgroundTask("Copy to temp", state) {

    protected lateinit var browserForDialog: Browser
    /**
     * The lock is not reference-counted, so the release in onDone and the one in dismissDialog can
     * both run without harm. The 10-minute timeout frees the lock even if neither release runs.
     */
    private val wakeLock: PowerManager.WakeLock =
            (state.app.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xplore:$friendlyName").apply {
                setReferenceCounted(false)
                acquire(DateUtils.MINUTE_IN_MILLIS * 10)
            }

    @Throws(IOException::class)
    protected abstract fun openInput(): InputStream

    @Throws(IOException::class)
    protected abstract fun openOutput(): OutputStream

    protected abstract fun onCopySucceeded()
    protected open fun onBeforeCopy() {}

    /**
     * Taken when the object is built, so the 10-second check below measures from construction, not
     * from when execute shows the dialog.
     */
    private val startTime = System.currentTimeMillis()

    private val progressListener = object : BaseFileSystem.CancelableProgress() {
        override fun onProgress(progress: Long) {
            // Progress is truncated to Int, matching setMax(maxProgress.toInt()).
            setProgress(progress.toInt())
        }
    }

    protected val worker = createAsyncTask<String?>(
        doInBackground = {
            try {
                openInput().use { input ->
                    openOutput().use { output ->
                        BaseFileSystem.copyStream(input, output, ByteArray(65536), progressListener = progressListener)
                    }
                }
                // Runs only after use has closed both streams. An IOException thrown here is
                // reported the same way as a copy error.
                prepare()
                null
            } catch (e: IOException) {
                e.printStackTrace()
                "Copy error: ${e.messageOrClassName}"
            }
        },
        onCancelled = {
            onBeforeCopy()
            dismissDialog()
        },
        onDone = {
            wakeLock.release()
        },
        notifyOnUi = false,
        threadName = "Copy to temp",
        onPostExecute = {
            if (System.currentTimeMillis() - startTime >= DateUtils.SECOND_IN_MILLIS * 10) {
                // After a copy of 10 seconds or more, for example 12 s, all panes refresh, even if
                // the copy was cancelled.
                this.state.app.browser?.refreshAll()
            }
            if (!progressListener.isCancelled) {
                if (it != null)
                    // browserForDialog is lateinit, so execute must have run before the copy
                    // finishes.
                    browserForDialog.showError(it)
                else
                    onCopySucceeded()
                dismissDialog()
            }
        }
    )

    @Throws(IOException::class)
    protected open fun prepare() {}

    override fun cancel() {
        // super handles the task state and worker.cancel stops the async task. The listener's flag
        // is what onPostExecute checks.
        super.cancel()
        worker.cancel()
        progressListener.cancel()
    }

    override fun dismissDialog() {
        super.dismissDialog()
        wakeLock.release()
    }

    override fun execute(browser: Browser) {
        // Calling again while a dialog is set does nothing, so dialogs never stack.
        if (dialog != null)
            return

        this.browserForDialog = browser
        val dlg = ProgressDialog(browser).apply {
            setTitle(R.string.TXT_COPYING)
            setLogo(R.drawable.op_open_by_system)
            // A negative maxProgress, such as -1, gives max 0 and an indeterminate bar. A value of
            // 5000000 gives a bar that fills as progress approaches that count.
            if (maxProgress >= 0) {
                setMax(maxProgress.toInt())
            } else {
                setMax(0)
                setIndeterminate()
            }
            // The Cancel button and dismissing the dialog both go to the same cancel().
            val cancelAction = { cancel() }
            setNegativeButton(R.string.cancel) { cancelAction() }
            setOnCancelListener { cancelAction() }
            // bind is called before show, so a subclass override can replace the default message.
            bind(this)
        }
        setProgress(0)
        dlg.show()
        setDialog(dlg)
    }

    protected open fun bind(dlg: AlertDialog) {
        dlg.setMessage(dlg.context.getString(R.string.TXT_COPYING))
    }

    init {
        // Started once the subclass is built: the copy reads the subclass's fields.
        if (startImmediately)
            // Posting also runs execute on the main thread, whichever thread built the object.
            Handler(Looper.getMainLooper()).post { worker.execute() }
    }
}
