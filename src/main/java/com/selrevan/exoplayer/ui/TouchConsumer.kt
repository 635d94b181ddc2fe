package com.selrevan.exoplayer.ui

import android.view.MotionEvent
import android.view.View

/*
 * Prevent underlying views from receiving UI events.
 */
internal object TouchConsumer : View.OnTouchListener {
    /**
     * Returning true marks every touch as handled.
     */
    override fun onTouch(view: View, event: MotionEvent) = true
}
