/*
 * Keeps a TextView label in step with the slideshow-delay SeekBar, showing the delay in seconds
 * each time the bar's progress changes.
 */
package com.elnerel.Xplorf.ImgViewer

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView
import com.elnerel.Xplorf.R

class DelayProgressListener(
    private val view: TextView,
    private val viewer: ImageViewer,
    delay: Int, private val baseDelaySec: Int, maxDelay: Int, prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    @SuppressLint("SetTextI18n")
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is an offset from baseDelaySec, so base 2 with progress 5 shows "7 " followed
        // by the localized seconds word.
        view.text = (baseDelaySec + progress).toString() + ' ' + viewer.getString(R.string.seconds)
    }

    /**
     * Touch start and stop need no handling, because every progress change already refreshes the
     * label.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
