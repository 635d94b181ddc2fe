package com.elnerel.Xplorf

import android.os.Build

/**
 * Whether the app's own viewers (text, PDF, video) can run on this device: they need Android 5.
 */
object ViewerFeatures {
	@JvmStatic
	fun isAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
