/*
 * Adapts a BooleanProvider into a CancelStatus predicate; the CancelStatus argument is ignored.
 */
package com.elnerel.Xplorf.ImgViewer

import com.selrevan.util.CancelStatus

internal class ConditionPredicate(private val provider: BooleanProvider) : (CancelStatus) -> Boolean {
    override fun invoke(receiver: CancelStatus) = provider.invoke()
}
