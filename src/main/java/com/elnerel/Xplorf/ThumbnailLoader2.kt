/*
 * Builds video thumbnails as Bitmaps for Glide. Glide calls `buildFetcher`. The fetcher's
 * `loadData` finds the MIME type from the entry name and picks tracks for that type. It then asks
 * `ThumbnailGenerator` for a frame scaled to the requested size. `cancel` sets a flag that the
 * generator can poll through the cancel signal while it works.
 */
package com.elnerel.Xplorf

import android.graphics.Bitmap
import android.graphics.Point
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.selrevan.exoplayer.ThumbnailGenerator
import com.selrevan.exoplayer.ui.ExoPlayerUI
import com.ralrevel.MimeTypes
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.entry.VideoEntry
import com.elnerel.Xplorf.entry.ListEntry
import java.io.IOException

class ThumbnailLoader2 : EntryLoader<VideoEntry, Bitmap>() {

    override fun buildFetcher(le: VideoEntry, width: Int, height: Int): DataFetcher<Bitmap> = ThumbnailFetcher(le, width, height)

    private class ThumbnailFetcher(le: VideoEntry, private val width: Int, private val height: Int) : EntryFetcher<Bitmap>(le) {

        // This is volatile because `cancel` and `loadData` can run on different threads. The
        // lambda below reads the current value each time the signal is checked.
        @Volatile private var cancelled = false
        private val cancelSignal = CancelSignal { cancelled }

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java
        override fun cancel() {
            cancelled = true
        }

        // This overrides the base rule, so thumbnails always report `REMOTE` whatever file system
        // holds them.
        override fun getDataSource(): DataSource = DataSource.REMOTE

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            try {
                val le = model as ListEntry
                val mime = MimeTypes.INSTANCE.mimeForFileName(le.name)
                val tracks = ExoPlayerUI.fromMimeType(mime)
                // The requested width and height are passed as a `Point`, for example `Point(320,
                // 180)` for a 320x180 target.
                callback.onDataReady(ThumbnailGenerator.createThumbnail(le.createDataSource(), tracks, cancelSignal, Point(width, height)))
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            } catch (t: Throwable) {
                callback.onLoadFailed(IOException(t.messageOrClassName))
            }
        }
    }
}
