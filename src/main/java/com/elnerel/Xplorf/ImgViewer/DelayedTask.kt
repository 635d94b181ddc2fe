/*
 * A slide timer that clears viewer.delayedTask when it starts, after the base start runs, and when
 * it stops, before the base stop runs.
 */
package com.elnerel.Xplorf.ImgViewer

class DelayedTask(
    private val viewer: ImageViewer, enableDelay: Int, enableFaces: Boolean
) : SlideTimer(enableDelay, enableFaces) {
    override fun start() {
        super.start()
        viewer.delayedTask = null
    }

    override fun stop() {
        viewer.delayedTask = null
        super.stop()
    }
}
