/*
 * Exposes the source's isCurrent() result as a no-argument Boolean function, checked again on each
 * call.
 */
package com.elnerel.Xplorf.ImgViewer

internal class BooleanProvider(private val source: ImageSource) : () -> Boolean {
    override fun invoke() = source.isCurrent()
}
