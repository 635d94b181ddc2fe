package com.elnerel.Xplorf.ImgViewer

/**
 * A shared no-argument action that does nothing when invoked.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
