/*
 * Cancels the given background task whenever the dialog it listens to is dismissed, whatever
 * caused the dismissal.
 */
package com.elnerel.Xplorf.ImgViewer

import android.content.DialogInterface
import com.selrevan.util.BackgroundTask

internal class CancelOnDismiss(private val task: BackgroundTask<*>) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        task.cancel()
    }
}
