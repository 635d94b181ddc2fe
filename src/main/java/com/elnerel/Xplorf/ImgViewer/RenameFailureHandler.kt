/*
 * Treats any exception from a rename as a failed result and passes false to the callback.
 */
package com.elnerel.Xplorf.ImgViewer

internal class RenameFailureHandler(
    private val callback: RenameCallback,
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = callback.invoke(false)
}
