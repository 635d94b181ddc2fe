// Stands in for the missing player engine (com.selrevan.exoplayer): the sources hold no player
// UI. The activity (BasePlayerActivity) only says that video playback is not available and
// finishes, so no controls are ever inflated and no player is made.
package com.selrevan.exoplayer.ui

import android.view.ViewGroup
import com.selrevan.exoplayer.DataSource
import com.selrevan.util.toLowerCaseRoot

abstract class ExoPlayerUI : BasePlayerActivity() {

    /** Finds subtitle streams for a video. */
    open class SubtitleSearcher {
        /** Nothing beside the video's own source is known here; subclasses list sibling files. */
        open fun findStreams(videoDs: DataSource, result: MutableList<NamedStream>) {}

        companion object {
            private val extensions = setOf("srt", "ssa", "ass", "vtt")

            fun isSubtitleExtension(ext: String?): Boolean = ext?.toLowerCaseRoot() in extensions
        }
    }

    protected val processors = ArrayList<AutoHideView>()
    protected val touchTargets = ArrayList<AutoHideView>()

    fun getRoot(): ViewGroup = findViewById(android.R.id.content)

    protected open fun createSubtitleFinder(): SubtitleSearcher = SubtitleSearcher()

    protected open fun inflateControls() {}

    protected open fun updateProgress() {}

    protected open fun detachControls() {}

    fun showControls() {
        for (v in processors) v.onTap()
    }

    /** Null when no rotation lock is stored. */
    open fun getRotationLock(): Boolean? = null

    open fun setRotationLock(scrLock: Boolean) {}

    protected abstract fun openDataSource(): DataSource

    protected open fun onEvent(action: String, param: String?) {}

    companion object {
        /** The engine picks its tracks by MIME type; the stand-in hands the type on. */
        @JvmStatic
        fun fromMimeType(mime: String?): String? = mime
    }
}
