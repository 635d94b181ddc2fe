// Stands in for the missing player engine (com.selrevan.exoplayer): the sources hold no player
// activity. It only says that video playback is not available and finishes.
package com.selrevan.exoplayer.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.InputStream

abstract class BasePlayerActivity : AppCompatActivity() {

    /** A stream a player can open, with the name it is listed under (a subtitle file). */
    interface NamedStream {
        fun getName(): String
        fun openStream(): InputStream
    }

    /** A control view that hides itself hideDelay ms after it was shown. */
    open class AutoHideView(val view: View, private val hideDelay: Int) {
        private val hide = Runnable { view.visibility = View.INVISIBLE }

        val isVisible: Boolean get() = view.visibility == View.VISIBLE

        /** A tap shows the view again; true when the tap was taken. */
        open fun onTap(): Boolean {
            view.visibility = View.VISIBLE
            scheduleHide()
            return true
        }

        open fun scheduleHide() {
            view.removeCallbacks(hide)
            view.postDelayed(hide, hideDelay.toLong())
        }

        open fun cancelPending() {
            view.removeCallbacks(hide)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toast.makeText(this, "Video playback is not available: the player engine is missing from the sources", Toast.LENGTH_LONG).show()
        finish()
    }
}
