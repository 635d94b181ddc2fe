package com.elnerel.Xplorf.ImgViewer

/**
 * A second shared no-argument action that also does nothing when invoked.
 */
internal object NoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
