/*
 * Handles the result of deleting the shown image. A failure shows a message that names the file. A
 * success picks the loader to show next and refreshes the viewer's info, controls and layout.
 */
package com.elnerel.Xplorf.ImgViewer

import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R

internal class DeleteResultHandler(
    private val viewer: ImageViewer,
    private val fileName: String,
    private val source: ImageSource,
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (!success) {
            App.showMessage(viewer.app, viewer.getString(R.string.cant_delete_file) + " " + fileName, false)
            return
        }
        // If there is an active loader, its index is moved back by one.
        viewer.activeLoader?.let {
            it.index--
            it.index
        }
        if (source.count == 0) viewer.finish()
        else {
            viewer.paneSource?.notifyDataSetChanged()
            val animate: Boolean
            // At the end of the source, the current entry is removed and the next loader takes
            // over without animation; otherwise the active loader is reused and shown with
            // animation.
            if (source.isAtEnd) {
                source.removeCurrent()
                viewer.currentLoader = viewer.nextLoader
                viewer.nextLoader = null
                animate = false
            } else {
                viewer.currentLoader = viewer.activeLoader
                viewer.activeLoader = null
                animate = true
            }

            // If no loader was left to reuse, a new one is built and prepared before the reset
            // below.
            if (viewer.currentLoader == null) viewer.currentLoader = viewer.Loader(source).also { it.prepare() }
            val cl = requireNotNull(viewer.currentLoader)
            cl.reset()
            viewer.refreshInfo()
            viewer.updateControls()

            // A loader that is already ready, or that failed, is shown at once; any other loader
            // is started and loads first.
            if (cl.isReady || cl.error != null) {
                if (animate) viewer.showLoadingImage() else viewer.showCurrentImage()
            } else cl.start()

            viewer.updateLayout()
            viewer.imageView.invalidate()
        }
    }
}
