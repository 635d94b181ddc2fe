package com.elnerel.Xplorf.ImgViewer

import com.selrevan.util.mainHandler

/**
 * Slideshow clock: once started, onTick runs every delaySec seconds on the main thread until
 * stopped. faces is the slideshow's "faces" setting, kept for the viewer.
 */
open class SlideTimer(val delaySec: Int, val faces: Boolean) {
	var onTick: (() -> Unit)? = null
	var isRunning = false
		private set

	private val tick = object : Runnable {
		override fun run() {
			if (!isRunning) return
			onTick?.invoke()
			if (isRunning) mainHandler.postDelayed(this, delaySec * 1000L)
		}
	}

	open fun start() {
		if (isRunning) return
		isRunning = true
		mainHandler.postDelayed(tick, delaySec * 1000L)
	}

	open fun stop() {
		isRunning = false
		mainHandler.removeCallbacks(tick)
	}
}
