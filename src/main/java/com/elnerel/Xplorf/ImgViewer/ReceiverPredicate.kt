/*
 * Adapts a FileExistsProvider into a CancelStatus predicate; the CancelStatus argument is ignored.
 */
package com.elnerel.Xplorf.ImgViewer

import com.selrevan.util.CancelStatus

internal class ReceiverPredicate(private val provider: FileExistsProvider) : (CancelStatus) -> Boolean {
    override fun invoke(receiver: CancelStatus) = provider.invoke()
}
