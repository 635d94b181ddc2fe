package com.elnerel.Xplorf.utils

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateFormat
import com.selrevan.util.formatSize

/**
 * Formatting of sizes and dates for display, and path and bitmap helpers.
 */
object MediaUtils {
	/** True when path is parent itself or lies under it. */
	@JvmStatic
	fun isSubPath(parent: String, path: String): Boolean =
		path == parent || path.startsWith(if (parent.endsWith('/')) parent else "$parent/")

	/** A size in bytes with its unit, e.g. "1.50GB". */
	@JvmStatic
	fun formatLongDate(ctx: Context, size: Long): String = size.formatSize(false)

	/** A size in bytes, compact, e.g. "1.5GB". */
	@JvmStatic
	fun formatShortDate(ctx: Context, size: Long): String = size.formatSize(true)

	@JvmStatic
	fun formatFileSize(ctx: Context, size: Long): String = size.formatSize(false)

	@JvmStatic
	fun formatSize(ctx: Context, size: Long): String = size.formatSize(false)

	/** Date and time in the device's formats. */
	@JvmStatic
	fun formatDateTime(ctx: Context, time: Long): String =
		DateFormat.getDateFormat(ctx).format(time) + ' ' + DateFormat.getTimeFormat(ctx).format(time)

	@JvmStatic
	fun scaleBitmap(bm: Bitmap, w: Int, h: Int, filter: Boolean): Bitmap = Bitmap.createScaledBitmap(bm, w, h, filter)
}
