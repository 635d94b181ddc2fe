// Stands in for the missing player engine (com.selrevan.exoplayer): the sources hold no frame
// extractor, so no video thumbnail is made.
package com.selrevan.exoplayer

import android.graphics.Bitmap
import android.graphics.Point
import com.selrevan.exoplayer.thumbnail.CancelCallback

object ThumbnailGenerator {
    /** Always null: the engine that would decode a frame is missing. */
    @JvmStatic
    fun createThumbnail(ds: DataSource?, mimeType: String?, cancel: CancelCallback, size: Point): Bitmap? = null
}
