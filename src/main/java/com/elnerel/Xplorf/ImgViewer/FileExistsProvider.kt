/*
 * On each call, reports whether the source still contains the given path.
 */
package com.elnerel.Xplorf.ImgViewer

internal class FileExistsProvider(
    private val source: ImageSource,
    private val path: String,
) : () -> Boolean {
    override fun invoke() = source.containsPath(path)
}
