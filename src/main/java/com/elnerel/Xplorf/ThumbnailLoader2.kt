package com.elnerel.Xplorf

import android.graphics.Bitmap
import android.graphics.Point
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.selrevan.exoplayer.CancelSignal
import com.selrevan.exoplayer.ThumbnailGenerator
import com.selrevan.exoplayer.ui.ExoPlayerUI
import com.ralrevel.MimeTypes
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.entry.AudioEntry2
import com.elnerel.Xplorf.entry.ListEntry
import java.io.IOException

class ThumbnailLoader2 : EntryLoader<AudioEntry2, Bitmap>() {

    override fun buildFetcher(le: AudioEntry2, width: Int, height: Int) = ThumbnailFetcher(le, width, height)

    private class ThumbnailFetcher(le: AudioEntry2, private val width: Int, private val height: Int) : EntryFetcher<Bitmap>(le) {

        private val cancelSignal = CancelSignal()

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java
        // Only raises the flag; extraction checks it and stops on its own.
        override fun cancel() {
            cancelSignal.isCancelled = true
        }

        // Always REMOTE, whatever file system the entry is on.
        override fun getDataSource(): DataSource = DataSource.REMOTE

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            try {
                val le = model as ListEntry
                val mime = MimeTypes.INSTANCE.mimeForFileName(le.fileName)
                val tracks = ExoPlayerUI.createTracks(mime)
                callback.onDataReady(ThumbnailGenerator.extractThumbnail(le.createDataSource(), tracks, cancelSignal, Point(width, height)))
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            } catch (t: Throwable) {
                callback.onLoadFailed(IOException(t.messageOrClassName))
            }
        }
    }
}
