/*
 * Passes a rename's Boolean result unchanged to the rename callback.
 */
package com.elnerel.Xplorf.ImgViewer

internal class RenameResultForwarder(
    private val callback: RenameCallback,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) = callback.invoke(ok)
}
