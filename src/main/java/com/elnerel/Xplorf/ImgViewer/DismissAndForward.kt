/*
 * Dismisses the dialog held in the reference, then forwards the result to the delete handler; the
 * reference must already hold the dialog.
 */
package com.elnerel.Xplorf.ImgViewer

import com.elnerel.Xplorf.BaseDialog
import kotlin.jvm.internal.Ref

internal class DismissAndForward(
    private val dialogRef: Ref.ObjectRef<BaseDialog?>,
    private val handler: DeleteResultHandler
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        dialogRef.element!!.dismiss()
        handler.invoke(ok)
    }
}
