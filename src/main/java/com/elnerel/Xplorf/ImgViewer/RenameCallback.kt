/*
 * Reports the result of a rename. A failure shows an error that includes the source's name. A
 * success shows an OK message and, if a current loader exists, resets and starts a new loader for
 * the source.
 */
package com.elnerel.Xplorf.ImgViewer

import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R

internal class RenameCallback(
    private val viewer: ImageViewer,
    private val source: ImageSource,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok) {
            App.showMessage(viewer.app, viewer.getString(R.string.TXT_ERR_CANT_RENAME) + " " + source.name, false)
            return
        }
        App.showMessage(viewer.app, viewer.getText(R.string.ok), false)
        val loader = viewer.currentLoader
        if (loader != null) {
            // reload the renamed image with a fresh loader
            val loader2 = viewer.Loader(source)
            loader2.reset()
            loader2.start()
        }
    }
}
