package com.elnerel.Xplorf.entry

import android.graphics.drawable.Drawable

/**
 * A view that shows the thumbnails ThumbnailLoader delivers for an entry.
 */
interface ThumbView {
	/**
	 * Shows thumb for entry (null: nothing yet). info is the text shown with it (dimensions,
	 * duration); inProgress while it still loads; isPlaceholder when no thumbnail could be made;
	 * width and height are the image's size, 0 when not known.
	 */
	fun showThumbnail(entry: BaseEntry, thumb: Drawable?, info: String?, inProgress: Boolean, isPlaceholder: Boolean, width: Int, height: Int)
}
