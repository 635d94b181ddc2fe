/*
 * Draws a draggable scroll thumb over a vertical RecyclerView and turns drags on it into
 * scrolling. The constructor registers the object as item decoration, touch listener, scroll
 * listener and adapter observer. Scroll events and item inserts or removals lead to updateThumb,
 * which works out the thumb size and position from the view's scroll offset and range. Visibility
 * runs on two separate trackers: state (hidden, shown, dragging) and animState for the alpha fade.
 * setState starts the fades and posts a delayed hideRunnable. The view size is only picked up in
 * onDrawOver, so thumb geometry depends on a draw having run first.
 */
package com.elnerel.Xplorf.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * normalColor and activeColor are ARGB ints; activeColor is drawn while dragging.
 */
class FastScroller(
    private val recyclerView: RecyclerView,
    private val normalColor: Int,
    private val activeColor: Int,
) : RecyclerView.ItemDecoration(), RecyclerView.OnItemTouchListener {
    /**
     * A normal end reads the final animated value: 0 means a fade-out finished, so the thumb goes
     * hidden, and anything else means shown. A cancel sets a flag so that the end callback
     * ValueAnimator sends after cancel() leaves animState alone, because fadeIn and fadeOut set
     * the phase themselves.
     */
    private inner class ShowHideListener : AnimatorListenerAdapter() {
        private var cancelled = false
        override fun onAnimationCancel(animation: Animator) { cancelled = true }
        override fun onAnimationEnd(animation: Animator) {
            if (cancelled) {
                cancelled = false; return
            }
            if (showHideAnimator.getAnimatedValue() as Float == 0f) {
                animState = ANIM_HIDDEN
                setState(STATE_HIDDEN)
            }
            else {
                animState = ANIM_SHOWN
                redraw()
            }
        }
    }

    private var width = 0
    private var height = 0
    /**
     * Pixels the content can scroll: scroll range minus view height.
     */
    private var maxScroll = 0
    private var thumbTop = 0
    private var thumbHeight = 0
    private var state = STATE_HIDDEN
    private var animState = ANIM_HIDDEN
    /**
     * Pixels the thumb top can travel (height minus thumbHeight); a drag distance divided by this
     * gives a scroll fraction.
     */
    private var scale = 0f
    private var lastTouchY = 0f
    private val trackWidth = 8.dp2px
    private val touchWidth = 24.dp2px
    private val minThumbHeight = 48.dp2px
    private var needsUpdate = true
    /**
     * The RecyclerView must already have a LinearLayoutManager, and the init block needs an
     * adapter, or construction throws.
     */
    private val layoutManager = recyclerView.layoutManager as LinearLayoutManager
    private var alpha = 1f
    private val showHideAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        addListener(ShowHideListener())
        addUpdateListener { a -> alpha = a.animatedValue as Float; redraw() }
    }
    private val hideRunnable = Runnable { fadeOut(HIDE_ANIM_DURATION) }

    companion object {
        const val STATE_HIDDEN = 0
        const val STATE_SHOWN = 1
        const val STATE_DRAG = 2

        // phases of the show/hide animation
        private const val ANIM_HIDDEN = 0
        private const val ANIM_FADE_IN = 1
        private const val ANIM_SHOWN = 2
        private const val ANIM_FADE_OUT = 3

        private const val FADE_IN_DURATION = 200
        private const val INACTIVE_DELAY = 1500
        private const val HIDE_ANIM_DURATION = 500
        private const val AUTOHIDE_DELAY = 3000
    }

    init {
        recyclerView.addItemDecoration(this)
        recyclerView.addOnItemTouchListener(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateThumb()
            }
        })
        recyclerView.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            fun markDirty() { needsUpdate = true }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { markDirty() }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { markDirty() }
        })
    }

    private val Int.dp2px: Int get() = (this * recyclerView.getResources().getDisplayMetrics().density).roundToInt()

    /**
     * The old state is checked before it is overwritten. Leaving drag schedules a hide after 3000
     * ms, and entering shown from another state schedules one after 1500 ms. Hidden only redraws;
     * any other state starts a fade-in.
     */
    private fun setState(newState: Int) {
        if (newState == STATE_HIDDEN) redraw() else fadeIn()
        if (state == STATE_DRAG && newState != STATE_DRAG) {
            scheduleHide(AUTOHIDE_DELAY)
        } else if (newState == STATE_SHOWN) {
            scheduleHide(INACTIVE_DELAY)
        }
        state = newState
    }

    private fun redraw() {
        recyclerView.invalidate()
    }

    /**
     * Example: height 1000, range 4000, offset 1500 gives maxScroll 3000, proportion 0.5,
     * thumbHeight 250 (if not below the minimum), maxOffset 750 and thumbTop 375. Content that
     * fits, or a thumb that fills the height, hides the thumb. While dragging, the state is left
     * as drag.
     */
    private fun updateThumb() {
        needsUpdate = false
        val scrollOffset = recyclerView.computeVerticalScrollOffset()
        val scrollRange = recyclerView.computeVerticalScrollRange()
        maxScroll = scrollRange - height
        if (maxScroll > 0) {
            val proportion = scrollOffset.toFloat() / maxScroll
            thumbHeight = (height.toFloat() / scrollRange * height).toInt().coerceAtLeast(minThumbHeight)
            val maxOffset = height - thumbHeight
            if (maxOffset > 0) {
                scale = maxOffset.toFloat()
                thumbTop = (proportion * scale).toInt()
                if (state == STATE_HIDDEN || state == STATE_SHOWN) setState(STATE_SHOWN)
                return
            }
        }
        setState(STATE_HIDDEN)
    }

    /**
     * Fades from the current alpha, so an interrupted fade-out reverses smoothly. It does nothing
     * while already fading in or shown.
     */
    fun fadeIn() {
        val a = showHideAnimator
        if (animState == ANIM_FADE_OUT) {
            a.cancel()
            animState = ANIM_HIDDEN
        }
        if (animState == ANIM_HIDDEN) {
            animState = ANIM_FADE_IN
            a.setFloatValues(alpha, 1f)
            a.setDuration(FADE_IN_DURATION.toLong())
            a.setStartDelay(0)
            a.start()
        }
    }

    /**
     * Mirror of fadeIn: an interrupted fade-in turns into a fade-out from the current alpha.
     */
    private fun fadeOut(duration: Int) {
        val a = showHideAnimator
        if (animState == ANIM_FADE_IN) {
            a.cancel()
            animState = ANIM_SHOWN
        }
        if (animState == ANIM_SHOWN) {
            animState = ANIM_FADE_OUT
            a.setFloatValues(alpha, 0f)
            a.setDuration(duration.toLong())
            a.start()
        }
    }

    /**
     * Claims the gesture only when a down lands on the visible thumb. Returning true sends the
     * rest of the gesture to onTouchEvent, and moves are claimed only while dragging.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, me: MotionEvent): Boolean {
        return when (me.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                if (state == STATE_SHOWN && isTouchOnThumb(me.x, me.y)) {
                    cancelHide()
                    setState(STATE_DRAG)
                    redraw()
                    lastTouchY = me.y
                    true
                } else false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (state == STATE_DRAG) {
                    setState(STATE_SHOWN)
                    redraw()
                    true
                } else false
            }
            MotionEvent.ACTION_MOVE -> state == STATE_DRAG
            else -> false
        }
    }

    /**
     * The touch strip is touchWidth wide at the right edge, wider than the drawn trackWidth. The
     * thumb's bottom edge is excluded.
     */
    private fun isTouchOnThumb(x: Float, y: Float): Boolean {
        return x >= width - touchWidth && y >= thumbTop && y < thumbTop + thumbHeight
    }

    private fun cancelHide() {
        recyclerView.removeCallbacks(hideRunnable)
    }

    /**
     * Down, up and cancel reuse the intercept logic. A move turns the pixel delta into a fraction:
     * with scale 750, a 75 px move gives 0.1, and with maxScroll 3000 that becomes 300 px.
     */
    override fun onTouchEvent(rv: RecyclerView, me: MotionEvent) {
        if (state == STATE_HIDDEN) return
        when (me.getAction()) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                onInterceptTouchEvent(rv, me)
            }
            MotionEvent.ACTION_MOVE -> {
                if (state == STATE_DRAG && scale > 0) {
                    fadeIn()
                    val dy = me.y
                    val off = (dy - lastTouchY) / scale
                    lastTouchY = dy
                    scrollByFraction(off)
                }
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * After a size change, the new size is recorded and the thumb hidden, and nothing is drawn in
     * that frame.
     */
    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, st: RecyclerView.State) {
        if (width != recyclerView.width || height != recyclerView.height) {
            width = recyclerView.width
            height = recyclerView.height
            setState(STATE_HIDDEN)
            return
        }
        if (needsUpdate) updateThumb()
        if (animState == ANIM_HIDDEN || state == STATE_HIDDEN) return

        canvas.save()
        canvas.clipRect(width - trackWidth, thumbTop, width - trackWidth + trackWidth, thumbTop + thumbHeight)
        var color = if (state == STATE_DRAG) activeColor else normalColor
        // The fade alpha multiplies the color's own alpha: a color alpha of 200 at fade 0.5
        // becomes 100.
        if (alpha != 1f) {
            withACh(color) { color = color.withAlpha((alpha * it).toInt()) }
        }
        canvas.drawColor(color)
        canvas.restore()
    }

    /**
     * Replaces the top byte (alpha) and keeps the RGB bits.
     */
    private inline fun Int.withAlpha(a: Int) = (this and 0xFFFFFF) or (a shl 24)

    private inline fun withACh(c: Int, block: (Int) -> Unit) = block(c ushr 24)

    /**
     * Jumps by item position: the first visible position moves by off times the number of items
     * not on screen. With 100 items, 10 visible, top 20 and off 0.1, pos is 29.
     */
    private fun scrollToFraction(off: Float) {
        val top = layoutManager.findFirstVisibleItemPosition()
        val h = layoutManager.findLastVisibleItemPosition() + 1 - top
        val adapter = recyclerView.adapter ?: return
        val pos = top + ((adapter.itemCount - h) * off).roundToInt()
        layoutManager.scrollToPositionWithOffset(pos, 0)
    }

    private fun scrollByFraction(off: Float) {
        val scrollOff = (maxScroll * off).toInt()
        // large jumps go by item position instead of pixel scrolling
        if (abs(scrollOff) > height * 1) {
            scrollToFraction(off)
        } else {
            recyclerView.scrollBy(0, scrollOff)
        }
    }

    /**
     * Removing first leaves at most one pending hideRunnable, so a new delay replaces the old one.
     */
    private fun scheduleHide(delay: Int) {
        cancelHide()
        recyclerView.postDelayed(hideRunnable, delay.toLong())
    }
}
