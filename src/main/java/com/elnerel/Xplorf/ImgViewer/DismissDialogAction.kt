/*
 * Dismisses the dialog held in the reference and ignores the CancelStatus; the reference must be
 * filled before this is called.
 */
package com.elnerel.Xplorf.ImgViewer

import com.selrevan.util.CancelStatus
import com.elnerel.Xplorf.BaseDialog
import kotlin.jvm.internal.Ref

internal class DismissDialogAction(
    private val dialogRef: Ref.ObjectRef<BaseDialog?>
) : (CancelStatus) -> Unit {
    override fun invoke(receiver: CancelStatus) { dialogRef.element!!.dismiss() }
}
