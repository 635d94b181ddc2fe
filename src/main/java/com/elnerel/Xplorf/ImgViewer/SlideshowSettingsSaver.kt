/*
 * When the slideshow settings dialog closes, reads the delay, repeat and faces controls and stores
 * them in shared preferences.
 */
package com.elnerel.Xplorf.ImgViewer

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.CheckBox
import android.widget.SeekBar

internal class SlideshowSettingsSaver(
    private val seekBar: SeekBar,
    private val repeatBox: CheckBox,
    private val facesBox: CheckBox,
    private val initialRepeat: Boolean,
    private val initialFaces: Boolean, viewer: ImageViewer, offset: Int, private val baseDelaySec: Int, private val initialDelay: Int, private val preferences: SharedPreferences
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // The bar holds an offset from baseDelaySec, so base 2 with progress 5 gives a 7-second
        // delay that is compared with initialDelay.
        val delaySec = baseDelaySec + seekBar.progress
        val repeat = repeatBox.isChecked
        val faces = facesBox.isChecked
        // only write preferences when something changed
        if (delaySec != initialDelay || initialRepeat != repeat || initialFaces != faces) {
            // All three keys are written together, so a change to any one of them rewrites every
            // value; apply() commits the edit asynchronously.
            preferences.edit()
                .putInt("slideshowDelay", delaySec)
                .putBoolean("slideshowRepeat", repeat)
                .putBoolean("slideshowFaces", faces).apply()
        }
    }
}
