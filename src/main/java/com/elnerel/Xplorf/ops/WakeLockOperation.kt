/*
 * Background task base that holds a partial wake lock from construction, capped at ten minutes,
 * together with a folder-size dialog and copy statistics. The lock is not reference counted, so a
 * single release from releaseWakeLock, dismissDialog or finalize frees it.
 */
package com.elnerel.Xplorf.ops

import android.content.Context
import android.os.PowerManager
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem

abstract class WakeLockOperation protected constructor(
    name: String,
    protected val browser: Browser
) : BackgroundTask(name, browser.paneManager) {
    val taskDialog: FolderSizeDialog
        get() = dialog as FolderSizeDialog

    val fileCache = BaseFileSystem.CopyStats()

    var isRunning = true

    private val wakeLock: PowerManager.WakeLock = (browser.getSystemService(Context.POWER_SERVICE)
            as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xplore:BackgroundTask").apply {
        setReferenceCounted(false)
        try {
            // A failed acquire is only logged, and the task runs on without the lock.
            acquire(10 * 60 * 1000L)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    protected fun releaseWakeLock() {
        wakeLock.release()
    }

    override fun dismissDialog() {
        wakeLock.release()
        super.dismissDialog()
    }

    protected fun finalize() {
        wakeLock.release()
    }
}
